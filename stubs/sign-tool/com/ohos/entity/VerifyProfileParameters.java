// Stand-in for the OpenHarmony sign tool (hap-sign-tool), which the server loads by reflection: see README.
package com.ohos.entity;

public class VerifyProfileParameters {
    public String inFile;
    public String outFile;

    public void setInFile(String inFile) { this.inFile = inFile; }
    public void setOutFile(String outFile) { this.outFile = outFile; }
}
