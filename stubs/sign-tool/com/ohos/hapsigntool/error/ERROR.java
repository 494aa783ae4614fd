// Stand-in for the OpenHarmony sign tool (hap-sign-tool), which the server loads by reflection: see README.
package com.ohos.hapsigntool.error;

public enum ERROR {
    SUCCESS(0),
    COMMAND_ERROR(101),
    FILE_NOT_FOUND(102),
    KEYSTORE_ERROR(103),
    KEY_ERROR(104),
    SIGN_ERROR(105),
    IO_ERROR(106);

    private final int errorCode;

    ERROR(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
