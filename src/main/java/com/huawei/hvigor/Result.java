/*
 * Immutable outcome holding a numeric code and a message, serialized as a JSON object. Ok gives
 * code 0 with "success", and Fail gives code -1 with the given text.
 */
package com.huawei.hvigor;

import org.json.JSONObject;

public class Result {

    private final int code;

    private final String message;

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static Result Ok() {
        return new Result(0, "success");
    }

    public static Result Fail(String message) {
        return new Result(-1, message);
    }

    public String toJsonString() {
        // Fail("x") yields a JSON object with code -1 and message "x". org.json drops a key put
        // with a null value, so Fail(null) yields only the code.
        return new JSONObject().put("code", code).put("message", message).toString();
    }
}
