/*
 * Immutable AdError carrying a numeric code and a message; toString renders code 3 with message
 * "timeout" as "code: 3, message: timeout".
 */
package com.fenreria.sdk.core.cache;

import com.fenreria.sdk.core.AdError;

public class ErrorInfo implements AdError {

    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "code: " + code + ", message: " + message;
    }
}
