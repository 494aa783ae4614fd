/*
 * Package-private string fields for a local SDK signing request. Unassigned fields stay null.
 */
package com.huawei.hvigor;

public class SignSdkLocalParam {
    String signCertFile;
    String inFileForm;
    String inFile;
    String signAlg;
    String keystoreFile;
    String profileFile;
    String keystorePwd;
    String keyAlias;
    String keyPwd;
}
