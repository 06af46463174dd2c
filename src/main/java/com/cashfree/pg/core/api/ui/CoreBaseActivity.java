/*
 * A base activity for the checkout screens. It copies the shared config response at creation and
 * offers helpers that pad content clear of the system bars and colour the status bar. It can also
 * run an SMS receiver that pulls OTP codes out of incoming messages. registerAndStartReceiver sets
 * up the receiver and deregisterSMSReceiver removes it; onDestroy calls the latter too, so no
 * receiver outlives the activity. Codes go to whichever OTPListener was set last.
 */
package com.cashfree.pg.core.api.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.persistence.ConfigResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CoreBaseActivity extends ComponentActivity {
    /**
     * Matches a standalone run of 4 to 8 digits. In "Your OTP is 482913." it finds 482913, but
     * "9876543210" gives no match, because \b needs a non-digit boundary on both sides.
     */
    private static final Pattern OTP_PATTERN = Pattern.compile("\\b\\d{4,8}\\b");
    protected ConfigResponse configResponse;
    private OTPListener otpListener;
    private BroadcastReceiver smsReceiver;

    public interface OTPListener {
        void onOTPReceived(String otp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configResponse = CFPersistence.getInstance().getConfigResponse();
    }

    @Override
    protected void onDestroy() {
        deregisterSMSReceiver();
        super.onDestroy();
    }

    /**
     * Pads the content by the system bars' insets, so nothing is drawn under them.
     */
    protected void applyEdgeToEdgeInsets() {
        View content = findViewById(android.R.id.content);
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            // From API 30 the typed systemBars insets are read; older releases fall back to the
            // system window inset getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
    }

    protected void applyStatusBarColor(Window window, int color) {
        // setStatusBarColor only takes effect while this flag is set, so the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public void setOtpListener(OTPListener otpListener) {
        this.otpListener = otpListener;
    }

    /**
     * Listens for incoming SMS and hands the first run of 4 to 8 digits in a message to the OTP
     * listener.
     */
    public void registerAndStartReceiver() {
        // Any earlier receiver is dropped first, so calling this twice leaves one registration,
        // not two.
        deregisterSMSReceiver();
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Message parts are scanned in order, and the first match with a listener set ends
                // the scan, so each broadcast delivers at most one code.
                for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                    Matcher matcher = OTP_PATTERN.matcher(message.getMessageBody());
                    if (matcher.find() && otpListener != null) {
                        otpListener.onOTPReceived(matcher.group());
                        return;
                    }
                }
            }
        };
        ContextCompat.registerReceiver(this, smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION),
                ContextCompat.RECEIVER_EXPORTED);
    }

    public void deregisterSMSReceiver() {
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            // Cleared so that a second call, for example from onDestroy, does nothing.
            smsReceiver = null;
        }
    }
}
