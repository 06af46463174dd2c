/*
 * Receives the page's checkout outcomes from CFWebView's bridge, already posted onto the view's
 * thread.
 */
package com.cashfree.pg.core.api.ui;

import com.cashfree.pg.core.api.utils.CFErrorResponse;

public interface WebViewCallback {
    void onVerify(String orderId);

    void onFailure(CFErrorResponse cfErrorResponse, String orderId);

    void checkAndLaunchSamsungWallet(String samsungPayIntentString);
}
