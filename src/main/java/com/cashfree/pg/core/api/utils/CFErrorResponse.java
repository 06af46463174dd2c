/*
 * An immutable checkout error made of status, message and code strings;
 * CFUtil.getResponseFromError gives each missing field a default.
 */
package com.cashfree.pg.core.api.utils;

public final class CFErrorResponse {
    private final String status;
    private final String message;
    private final String code;

    public CFErrorResponse(String status, String message, String code) {
        this.status = status;
        this.message = message;
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }
}
