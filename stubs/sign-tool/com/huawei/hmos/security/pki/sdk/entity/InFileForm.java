// Stand-in for the SDK signer of the sign tool, which the server loads by reflection: see README.
package com.huawei.hmos.security.pki.sdk.entity;

public enum InFileForm {
    DIR
}
