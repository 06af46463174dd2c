/*
 * Robolectric tests of the web checkout activity, run by calling the JavaScript bridges it
 * registers, as the page would, and then checking the loaded URL, evaluated scripts, window flags,
 * started intents and the lines recorded for the merchant. A test calls open() again when it needs
 * a fresh activity with another theme or config. Several steps post work to the main looper, so
 * tests call idle() before reading results.
 */
package com.cashfree.pg.core.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import com.cashfree.pg.core.R;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.persistence.ConfigResponse;
import com.cashfree.pg.core.hidden.webcheckout.CFWebIntentJSInterface;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class CFWebCheckoutActivityTest extends CheckoutTestBase {

    @Test
    public void loadsCheckoutUrlFromIntent() {
        open(null);
        assertEquals(URL, page.getLastLoadedUrl());
    }

    @Test
    public void opensWithBridgesPortraitAndThemeColour() {
        // The first theme colour tints the status bar and the second the exit dialog's buttons.
        persistence.setTheme(new CFTheme("#123456", "#654321"));
        open(null);
        assertTrue(bridge("Android") instanceof CFWebIntentJSInterface);
        assertTrue(bridge("AndroidOTPInterface") instanceof CFJSOTPInterface);
        assertNotNull(bridge(CFWebView.RESULT_INTERFACE));
        // This setup registers no NFC bridge.
        assertNull(bridge("AndroidNFCInterface"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(Color.parseColor("#123456"), activity.getWindow().getStatusBarColor());

        // A colour that cannot be parsed is logged and skipped, and the page still loads.
        persistence.setTheme(new CFTheme("not-a-colour", "#654321"));
        open(null);
        assertTrue(logged("Unknown color"));
        assertEquals(URL, page.getLastLoadedUrl());
    }

    @Test
    public void backWalksHistoryThenYesCancels() {
        persistence.setTheme(new CFTheme("#123456", "#654321"));
        open(null);
        // Back first walks the web history; it asks before leaving only when there is no history
        // left.
        page.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, page.getGoBackInvocations());

        page.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Exiting payment", title.getText().toString());
        Button yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button no = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Yes No", yes.getText() + " " + no.getText());
        assertEquals(Color.parseColor("#654321"), yes.getCurrentTextColor());
        assertEquals(Color.parseColor("#654321"), no.getCurrentTextColor());
        // Yes finishes the activity and reports a cancel failure for order_1 once posted work
        // runs.
        yes.performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("failure order_1 action_cancelled payment has been cancelled"), merchant);
    }

    @Test
    public void pageResultsReachMerchantAndSamsungPay() {
        open(null);
        CFWebView.ResultBridge result = bridge(CFWebView.RESULT_INTERFACE);
        // A failure carries the page's JSON code and message, while verify carries only the order
        // id; both finish the activity and clear the web cache, disk files included.
        result.failure("{\"code\":\"card_declined\",\"message\":\"Declined\"}", "order_2");
        result.verify("order_3");
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(page.didClearCacheIncludeDiskFiles());
        assertEquals(List.of("failure order_2 card_declined Declined", "verify order_3"), merchant);

        // The component named in the first URI is dropped and the intent is started as browsable;
        // the second URI fails and is only logged.
        result.launchSamsungPay("intent://pay#Intent;scheme=spay;component=com.wallet/.Pay;end");
        result.launchSamsungPay("intent:#Intent;Q.k=v;end");
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNull(started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(logged("CHECKOUT_SAMSUNG_PAY_LAUNCHED_EXCEPTION"));
    }

    @Test
    public void upiAppsListedOpenedAndVerifyShown() throws Exception {
        ComponentName upiApp = new ComponentName("com.upi.app", "com.upi.app.Pay");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(upiApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("upi");
        packages.addIntentFilterForActivity(upiApp, filter);
        open(null);
        CFWebIntentJSInterface android = bridge("Android");
        // Only the activity with a upi-scheme ACTION_VIEW filter is listed.
        assertEquals("[{\"appName\":\"com.upi.app\",\"appPackage\":\"com.upi.app\"}]", android.getAppList("upi://pay"));

        // Opening a package that does not handle the link starts nothing.
        android.openApp("com.other.app", "upi://pay?pa=shop@bank");
        assertNull(shadowOf(activity).getNextStartedActivity());
        android.openApp("com.upi.app", "upi://pay?pa=shop@bank");
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(upiApp, launched.getComponent());
        // Coming back from the UPI app, even when cancelled, makes the page show its verify
        // screen.
        shadowOf(activity).receiveResult(launched, Activity.RESULT_CANCELED, null);
        assertEquals("window.showVerifyUI()", page.getLastEvaluatedJavascript());
    }

    @Test
    public void phonePeInfoHasVersionOnlyWhenSupported() {
        open(null);
        CFWebIntentJSInterface android = bridge("Android");
        // Before the package is installed the version code is an empty string; after that it is
        // the long version code as text.
        assertEquals("{\"versionCode\":\"\",\"appPackage\":\"com.phonepe.app\"}", android.getPhonePeInfo());
        PackageInfo phonePe = new PackageInfo();
        phonePe.packageName = "com.phonepe.app";
        phonePe.setLongVersionCode(95000);
        shadowOf(app.getPackageManager()).installPackage(phonePe);
        assertEquals("{\"versionCode\":\"95000\",\"appPackage\":\"com.phonepe.app\"}", android.getPhonePeInfo());
    }

    @Test
    public void secureFlagOnlyWhenRecordingForbidden() {
        // The second ConfigResponse flag decides whether clearSecureFlag can lift FLAG_SECURE:
        // when it is false, add and clear both work; when it is true, clear leaves the flag set.
        open(new ConfigResponse(false, false, false));
        CFWebIntentJSInterface android = bridge("Android");
        android.addSecureFlag();
        assertTrue(isSecure());
        android.clearSecureFlag();
        assertFalse(isSecure());

        open(new ConfigResponse(false, true, false));
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        ((CFWebIntentJSInterface) bridge("Android")).clearSecureFlag();
        assertTrue(isSecure());
    }

    private boolean isSecure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void fullCheckoutDefaultThemeAndUserCancel() {
        open(null);
        CFWebIntentJSInterface android = bridge("Android");
        // The page is first moved to another URL, so the reload below shows that openFullCheckout
        // goes back to the checkout URL.
        activity.cfWebView.loadUrl("https://pay.example.test/upi-only");
        assertEquals("https://pay.example.test/upi-only", page.getLastLoadedUrl());
        android.openFullCheckout();
        assertTrue(logged("WEB_JS_FULL_CHECKOUT"));
        assertEquals(URL, page.getLastLoadedUrl());
        // The background is darkened first so the switch to white by setDefaultTheme can be seen.
        activity.findViewById(R.id.cf_web_checkout_web_view).setBackgroundColor(Color.BLACK);
        android.setDefaultTheme();
        assertEquals(Color.WHITE, page.getBackgroundColor());
        // Cancelling from the page reports the same failure line as Yes in the exit dialog.
        android.onUserCancelTransaction();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("failure order_1 action_cancelled payment has been cancelled"), merchant);
        assertTrue(logged("USER_CANCELLED_TRANSACTION"));
    }

    @Test
    public void credInstrumentsFromAccountManager() {
        open(null);
        AccountManager accounts = AccountManager.get(activity);
        // The client_id in the link selects the account: client9 matches this one and gets an
        // updateCredInstruments call, while an unknown id logs an exception.
        Account account = new Account("client9", "com.dreamplug.androidapp.oauth");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "OAuth", "token");
        CFWebIntentJSInterface android = bridge("Android");
        android.fetchCredInstruments("https://link.example.test/cred?client_id=client9");
        idle();
        assertEquals("window.updateCredInstruments(\"null\")", page.getLastEvaluatedJavascript());

        android.fetchCredInstruments("https://link.example.test/cred?client_id=unknown");
        idle();
        assertTrue(logged("CF_CRED_FETCH_INSTRUMENTS_EXCEPTION"));
    }
}
