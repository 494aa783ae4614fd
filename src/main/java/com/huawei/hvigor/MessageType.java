/*
 * Names the five kinds of request a Message can carry.
 */
package com.huawei.hvigor;

public enum MessageType {
    SIGN_APP,
    VERIFY_PROFILE,
    ONLINE_SIGN,
    SIGN_SDK,
    PACK_APP
}
