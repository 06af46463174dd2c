package com.cashfree.pg.core.api.ui;

import android.webkit.JavascriptInterface;

/**
 * The page's AndroidOTPInterface bridge. The page starts reading with the callback format it
 * wants the OTP in, one %s for the OTP.
 */
public class CFJSOTPInterface {
    private final OTPReceiver otpReceiver;
    private String callbackFunction;

    public CFJSOTPInterface(OTPReceiver otpReceiver) {
        this.otpReceiver = otpReceiver;
    }

    public interface OTPReceiver {
        void startOTPReceiver();

        void stopOTPReceiver();
    }

    @JavascriptInterface
    public void startOTPReceiver(String callbackFunction) {
        this.callbackFunction = callbackFunction;
        otpReceiver.startOTPReceiver();
    }

    @JavascriptInterface
    public void stopOTPReceiver() {
        otpReceiver.stopOTPReceiver();
    }

    public String getCallbackFunction() {
        return callbackFunction;
    }
}
