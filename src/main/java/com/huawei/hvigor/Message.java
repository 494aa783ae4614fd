/*
 * Mutable holder pairing a MessageType with a JSON payload. Both fields stay null until their
 * setters are called.
 */
package com.huawei.hvigor;

import org.json.JSONObject;

public class Message {

    private MessageType type;

    private JSONObject data;

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
