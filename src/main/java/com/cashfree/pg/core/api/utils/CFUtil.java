package com.cashfree.pg.core.api.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class CFUtil {
    private CFUtil() {
    }

    /**
     * The error JSON sent when the user leaves the payment.
     */
    public static String getCancelledResponse() {
        return "{\"status\":\"FAILED\",\"message\":\"payment has been cancelled\",\"code\":\"action_cancelled\"}";
    }

    /**
     * An error JSON that does not parse keeps its text as the message.
     */
    public static CFErrorResponse getResponseFromError(String error) {
        JSONObject json;
        try {
            json = new JSONObject(error);
        } catch (JSONException exception) {
            json = new JSONObject();
        }
        return new CFErrorResponse(json.optString("status", "FAILED"), json.optString("message", error),
                json.optString("code", "unknown_error"));
    }
}
