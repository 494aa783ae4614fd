// Stand-in for the OpenHarmony sign tool (hap-sign-tool), which the server loads by reflection: see README.
package com.ohos.hapsigntool.error;

public class RetMsg {
    private final ERROR errCode;
    private final String errMessage;

    public RetMsg(ERROR errCode, String errMessage) {
        this.errCode = errCode;
        this.errMessage = errMessage;
    }

    public ERROR getErrCode() {
        return errCode;
    }

    public String getErrMessage() {
        return errMessage;
    }
}
