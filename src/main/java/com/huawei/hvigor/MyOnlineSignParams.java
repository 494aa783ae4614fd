/*
 * Package-private string fields for an online signing request. None has an initializer, so any
 * field not assigned stays null.
 */
package com.huawei.hvigor;

public class MyOnlineSignParams {
    String keyAlias;
    String profileFile;
    String profileSigned;
    String appCertFile;
    String signAlg;
    String inFile;
    String outFile;
    String signCode;
    String signServer;
    String compatibleVersion;
    String onlineAuthMode;
    String signerPlugin;
    String username;
    String userPwd;
}
