// Stand-in for the OpenHarmony sign tool (hap-sign-tool), which the server loads by reflection: see README.
package com.ohos.entity;

public enum Mode {
    LOCAL_SIGN,
    REMOTE_SIGN
}
