/*
 * Package-private string fields for a local app-signing request, including keystore and key
 * passwords. Unassigned fields stay null.
 */
package com.huawei.hvigor;

public class MySignAppParams {
    String mode;
    String keystoreFile;
    String keystorePwd;
    String keyAlias;
    String keyPwd;
    String signAlg;
    String profileFile;
    String profileSigned;
    String appCertFile;
    String inFile;
    String inForm;
    String outFile;
    String signCode;
}
