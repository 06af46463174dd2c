/*
 * Keeps one merchant callback in a static field shared by the whole process, and setting a new one
 * replaces the old. Both send methods do nothing while no callback is set, so results sent before
 * setCheckoutCallback are dropped, not queued. sendOnFailure takes its arguments in the reverse
 * order of the callback method.
 */
package com.cashfree.pg.core.api.utils;

/**
 * Delivers checkout results to the callback the merchant set.
 */
public final class CFCallbackUtil {
    private static CFCheckoutResponseCallback checkoutCallback;

    private CFCallbackUtil() {
    }

    public interface CFCheckoutResponseCallback {
        void onPaymentVerify(String orderId);

        void onPaymentFailure(CFErrorResponse cfErrorResponse, String orderId);
    }

    public static void setCheckoutCallback(CFCheckoutResponseCallback callback) {
        checkoutCallback = callback;
    }

    public static void sendOnVerify(String orderId) {
        if (checkoutCallback != null) {
            checkoutCallback.onPaymentVerify(orderId);
        }
    }

    public static void sendOnFailure(String orderId, CFErrorResponse cfErrorResponse) {
        if (checkoutCallback != null) {
            checkoutCallback.onPaymentFailure(cfErrorResponse, orderId);
        }
    }
}
