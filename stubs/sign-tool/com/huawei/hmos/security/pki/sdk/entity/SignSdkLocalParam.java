// Stand-in for the SDK signer of the sign tool, which the server loads by reflection: see README.
package com.huawei.hmos.security.pki.sdk.entity;

public class SignSdkLocalParam {
    public String profileFile;
    public String signCertFile;
    public InFileForm inFileForm;
    public String inFile;
    public String signAlg;
    public String keyStoreFile;
    public char[] keyStorePwd;
    public String keyAlias;
    public char[] keyPwd;

    public void setProfileFile(String profileFile) { this.profileFile = profileFile; }
    public void setSignCertFile(String signCertFile) { this.signCertFile = signCertFile; }
    public void setInFileForm(InFileForm inFileForm) { this.inFileForm = inFileForm; }
    public void setInFile(String inFile) { this.inFile = inFile; }
    public void setSignAlg(String signAlg) { this.signAlg = signAlg; }
    public void setKeyStoreFile(String keyStoreFile) { this.keyStoreFile = keyStoreFile; }
    public void setKeyStorePwd(char[] keyStorePwd) { this.keyStorePwd = keyStorePwd; }
    public void setKeyAlias(String keyAlias) { this.keyAlias = keyAlias; }
    public void setKeyPwd(char[] keyPwd) { this.keyPwd = keyPwd; }
}
