/*
 * A WebView that turns on JavaScript and DOM storage at construction, so the checkout page can
 * report results through a bridge. setWebViewCallback registers that bridge under the
 * AndroidResultInterface name. Its three methods take the page's calls and post each one to the
 * view's message queue. There the outcome goes on to the WebViewCallback as a verify, a parsed
 * failure or a wallet intent string.
 */
package com.cashfree.pg.core.api.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cashfree.pg.core.api.utils.CFUtil;

public class CFWebView extends WebView {
    /**
     * The page reaches the result bridge as window.AndroidResultInterface.
     */
    public static final String RESULT_INTERFACE = "AndroidResultInterface";

    @SuppressLint("SetJavaScriptEnabled")
    public CFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public void setWebViewCallback(WebViewCallback webViewCallback) {
        addJavascriptInterface(new ResultBridge(webViewCallback), RESULT_INTERFACE);
    }

    /**
     * Bridge calls arrive on the JavaScript thread; each result is posted to the UI thread.
     */
    final class ResultBridge {
        private final WebViewCallback callback;

        ResultBridge(WebViewCallback callback) {
            this.callback = callback;
        }

        @JavascriptInterface
        public void verify(String orderId) {
            post(() -> callback.onVerify(orderId));
        }

        @JavascriptInterface
        public void failure(String errorJson, String orderId) {
            // A malformed error string still yields a response: CFUtil keeps the raw text as the
            // message, with status FAILED and code unknown_error.
            post(() -> callback.onFailure(CFUtil.getResponseFromError(errorJson), orderId));
        }

        @JavascriptInterface
        public void launchSamsungPay(String intentString) {
            post(() -> callback.checkAndLaunchSamsungWallet(intentString));
        }
    }
}
