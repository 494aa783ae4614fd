// Stand-in for the OpenHarmony sign tool (hap-sign-tool), which the server loads by reflection: see README.
package com.ohos.entity;

public class SignAppParameters {
    public Mode mode;
    public String keyStoreFile;
    public char[] keystorePwd;
    public String keyAlias;
    public char[] keyPwd;
    public String signAlg;
    public String profileFile;
    public ProFileSigned profileSigned;
    public String appCertFile;
    public String inFile;
    public InForm inForm;
    public String outFile;
    public SignCode signCode;
    public String signServer;
    public String compatibleVersion;
    public String onlineAuthMode;
    public String signerPlugin;
    public String userName;
    public String userPwd;

    public void setMode(Mode mode) { this.mode = mode; }
    public void setKeyStoreFile(String keyStoreFile) { this.keyStoreFile = keyStoreFile; }
    public void setKeystorePwd(char[] keystorePwd) { this.keystorePwd = keystorePwd; }
    public void setKeyAlias(String keyAlias) { this.keyAlias = keyAlias; }
    public void setKeyPwd(char[] keyPwd) { this.keyPwd = keyPwd; }
    public void setSignAlg(String signAlg) { this.signAlg = signAlg; }
    public void setProfileFile(String profileFile) { this.profileFile = profileFile; }
    public void setProfileSigned(ProFileSigned profileSigned) { this.profileSigned = profileSigned; }
    public void setAppCertFile(String appCertFile) { this.appCertFile = appCertFile; }
    public void setInFile(String inFile) { this.inFile = inFile; }
    public void setInForm(InForm inForm) { this.inForm = inForm; }
    public void setOutFile(String outFile) { this.outFile = outFile; }
    public void setSignCode(SignCode signCode) { this.signCode = signCode; }
    public void setSignServer(String signServer) { this.signServer = signServer; }
    public void setCompatibleVersion(String compatibleVersion) { this.compatibleVersion = compatibleVersion; }
    public void setOnlineAuthMode(String onlineAuthMode) { this.onlineAuthMode = onlineAuthMode; }
    public void setSignerPlugin(String signerPlugin) { this.signerPlugin = signerPlugin; }
    public void setUserName(String userName) { this.userName = userName; }
    public void setUserPwd(String userPwd) { this.userPwd = userPwd; }
}
