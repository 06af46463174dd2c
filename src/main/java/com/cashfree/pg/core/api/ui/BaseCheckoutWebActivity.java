/*
 * Hosts a payment checkout page in a WebView and connects it to native features. onCreate inflates
 * the layout, adds the JavaScript bridges, installs a WebView callback that finishes the activity
 * and reports verify or failure, applies the theme, and then hands over to the subclass's
 * loadFlow. The page calls back through the bridge interfaces implemented here: launching payment
 * apps, NFC card reading, SMS OTP reading, the secure window flag, account-token lookup and
 * cancel. The activity answers by evaluating window.* JavaScript functions on cfWebView. Feature
 * flags come from configResponse, and theme, environment and order id come from the shared
 * persistence singleton.
 */
package com.cashfree.pg.core.api.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.cashfree.pg.core.R;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFCallbackUtil;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.nfc.NfcCardManager;
import com.cashfree.pg.core.hidden.nfc.NfcCardReader;
import com.cashfree.pg.core.hidden.nfc.NfcCardResponse;
import com.cashfree.pg.core.hidden.utils.PhonePeUtil;
import com.cashfree.pg.core.hidden.webcheckout.CFNFCJSInterface;
import com.cashfree.pg.core.hidden.webcheckout.CFWebIntentJSInterface;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import logger.CheckoutLogger;

public abstract class BaseCheckoutWebActivity extends CoreBaseActivity implements CFWebIntentJSInterface.CFWebIntentInterface, CFNFCJSInterface.CFNFCFeatureInterface, CoreBaseActivity.OTPListener, CFJSOTPInterface.OTPReceiver {
    protected static final String TAG = "BaseCheckoutWebActivity";
    /**
     * Passed to startActivityForResult in openApp; onActivityResult matches it to show the page's
     * verify UI when the launched app returns.
     */
    protected static final int REQ_CODE_UPI = 1003;
    /**
     * Singleton that supplies the theme, the environment and the order id used when reporting a
     * cancel.
     */
    protected final CFPersistence cfPersistence = CFPersistence.getInstance();
    protected CFWebView cfWebView;
    /**
     * Set only when the NFC card-read flag is on; isNFCAvailable and isNFCEnabled are derived from
     * it, and both report false while it is null.
     */
    private NfcAdapter adapter;
    /**
     * These NFC helpers stay null unless checkAndInitNFCFlow ran with the flag on, so onPause,
     * onResume and handleNFCIntent skip NFC work.
     */
    private NfcCardManager nfcCardManager;
    private NfcCardReader nfcCardReader;
    private CFNFCJSInterface cfnfcjsInterface;
    /**
     * Supplies the format pattern for the OTP callback; it is nulled in onDestroy, after which
     * onOTPReceived pushes nothing.
     */
    private CFJSOTPInterface cfJSOTPInterface;
    /**
     * Kept as a field so that onStop can dismiss a dialog still showing when the activity leaves
     * the screen.
     */
    private AlertDialog exitDialog;

    /**
     * The callback is created enabled, so every back press reaches handleBackPressed instead of
     * the default finish.
     */
    private void addBackPressDispatcher() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressed();
            }
        });
    }

    private void handleBackPressed() {
        // Back first walks the WebView history, and the exit confirmation appears only when the
        // page has nothing to go back to.
        if (cfWebView.canGoBack()) {
            cfWebView.goBack();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Exiting payment");
            builder.setMessage("Are you sure you want to exit payment?");

            // "Yes" routes to transactionCancelled, which finishes the activity and sends a
            // cancelled failure; "No" just dismisses the dialog.
            builder.setPositiveButton("Yes", this::cancelTransactionFromDialog);
            builder.setNegativeButton("No", null);

            exitDialog = builder.create();

            // No dialog is shown on an activity that is already finishing.
            if (!isFinishing()) {
                exitDialog.show();

                // The buttons are tinted after show() because AlertDialog returns null from
                // getButton until the dialog has been shown.
                CFTheme theme = cfPersistence.getTheme();
                if (theme != null) {
                    TextView okButton = exitDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (okButton != null)
                        okButton.setTextColor(Color.parseColor(theme.getButtonBackgroundColor()));

                    TextView cancelButton = exitDialog.getButton(
                            DialogInterface.BUTTON_NEGATIVE);

                    if (cancelButton != null)
                        cancelButton.setTextColor(Color.parseColor(theme.getButtonBackgroundColor()));
                }
            }
        }
    }

    private void cancelTransactionFromDialog(DialogInterface dialog, int which) {
        transactionCancelled();
    }

    private void resetWebViewBackgroundColor() {
        if (cfWebView != null) {
            cfWebView.setBackgroundColor(Color.WHITE);
        }
    }

    private void hideExitDialog() {
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    private void setWebViewCallback() {
        WebViewCallback webViewCallback = new WebViewCallback() {

            @Override
            public void checkAndLaunchSamsungWallet(String samsungPayIntentString) {
                // Analytics properties always carry the raw intent string, and the exception
                // message is added only on failure.
                HashMap<String, String> properties = new HashMap<>();
                properties.put("samsung_pay_intent", samsungPayIntentString);
                try {
                    // URI_INTENT_SCHEME parses an intent: URI. Adding BROWSABLE and clearing the
                    // component and selector makes the system resolve it as an implicit browsable
                    // intent and not as a fixed target.
                    Intent intent = Intent.parseUri(samsungPayIntentString, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    BaseCheckoutWebActivity.this.startActivity(intent);
                    AnalyticsUtil.addEvent(UserEvents.CHECKOUT_SAMSUNG_PAY_LAUNCHED, properties);
                } catch (Exception ex) {
                    // Any failure to parse or launch is recorded only in analytics, and the
                    // checkout stays open.
                    properties.put("samsung_pay_exception", ex.getMessage());
                    AnalyticsUtil.addEvent(UserEvents.CHECKOUT_SAMSUNG_PAY_LAUNCHED_EXCEPTION, properties);
                }
            }

            @Override
            public void onFailure(CFErrorResponse cfErrorResponse, String orderId) {
                // The activity finishes before the failure callback is delivered with the order id
                // and error supplied by the WebView.
                finish();
                CFCallbackUtil.sendOnFailure(orderId, cfErrorResponse);
            }

            @Override
            public void onVerify(String orderId) {

                if (cfWebView != null) {
                    // clearCache(true) also removes the WebView's disk cache before the activity
                    // closes and verify is reported.
                    cfWebView.clearCache(true);
                }
                finish();
                CFCallbackUtil.sendOnVerify(orderId);
            }
        };
        cfWebView.setWebViewCallback(webViewCallback);
    }

    /**
     * The string arguments are the global object names the page uses, for example window.Android
     * and window.AndroidOTPInterface.
     */
    private void setJsBridges() {
        CFWebIntentJSInterface webIntentJsInterface = new CFWebIntentJSInterface(this);
        // Android exposes injected objects to JavaScript only from the next page load, so this
        // runs in onCreate before loadFlow.
        cfWebView.addJavascriptInterface(webIntentJsInterface, "Android");

        cfJSOTPInterface = new CFJSOTPInterface(this);
        cfWebView.addJavascriptInterface(cfJSOTPInterface, "AndroidOTPInterface");
    }

    private void checkAndInitNFCFlow() {
        try {
            // Without configResponse no NFC state is created, and all NFC paths stay inert.
            if (configResponse == null) {
                return;
            }

            boolean isNfcCardReadEnabled = configResponse.getFeatureConfig().getCFFeaturesConfig().isNfcCardReadEnabled();
            if (isNfcCardReadEnabled) {
                NfcManager nfcManager = (NfcManager) this.getSystemService(Context.NFC_SERVICE);
                adapter = nfcManager.getDefaultAdapter();
                nfcCardManager = new NfcCardManager(this);
                nfcCardReader = new NfcCardReader();
                cfnfcjsInterface = new CFNFCJSInterface(this);

                cfWebView.addJavascriptInterface(cfnfcjsInterface, "AndroidNFCInterface");
            }
        }catch (Exception exception){
            CheckoutLogger.getInstance().error(TAG, "Error in checkAndInitNFCFlow::" + exception.getMessage());
        }
    }

    private void setTheme() {
        try {
            CFTheme theme = cfPersistence.getTheme();
            if (theme != null) {
                String navBarColorString = theme.getNavigationBarBackgroundColor();
                // The navigation bar colour from the theme is applied to the status bar. A
                // malformed colour string throws and is only logged.
                int navBarColorInt = Color.parseColor(navBarColorString);
                Window window = getWindow();
                if (window != null) {
                    applyStatusBarColor(window, navBarColorInt);
                }
            }
        }catch (Exception exception) {
            CheckoutLogger.getInstance().error(TAG, exception.getMessage());
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is locked to portrait on every API level except 26 (O), where it is left
        // unset.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        applyEdgeToEdgeInsets();

        setContentView(R.layout.activity_cf_web_checkout);

        cfWebView = findViewById(R.id.cf_web_checkout_web_view);

        // Subclass hook, a no-op here, that runs before any bridge is added.
        setWebViewTransparentBackground();
        setJsBridges();

        // Subclass bridges are registered after the base ones and still before loadFlow loads the
        // page, so they become visible to it.
        registerFlowBridges();
        setWebViewCallback();
        checkAndInitNFCFlow();
        setTheme();
        // loadFlow runs only after the bridges, the callback, NFC and the theme are set up, so the
        // first page load sees all of them.
        loadFlow();
        addBackPressDispatcher();
    }

    /**
     * FLAG_SECURE blocks screenshots and screen recording of the window. It is set only when
     * config says recording is not allowed.
     */
    private void applySecureFlagIfAllowed() {
        try {
            if (configResponse != null) {
                boolean isRecordingAllowed = configResponse.getFeatureConfig().getCFFeaturesConfig().isRecordingAllowed();

                if (!isRecordingAllowed) {
                    Window window = getWindow();
                    if (window != null) {
                        int flagSecure = WindowManager.LayoutParams.FLAG_SECURE;
                        window.setFlags(flagSecure, flagSecure);
                    }
                }
            }
        } catch (Exception ex) {
            AnalyticsUtil.addEvent(UserEvents.WEB_ADD_SECURE_FLAG_EXCEPTION);
        }
    }

    /**
     * Mirrors the apply step: when recording is allowed nothing was set, so nothing is cleared.
     */
    private void clearSecureFlagIfAllowed() {
        try {
            if (configResponse != null) {
                boolean isRecordingAllowed = configResponse.getFeatureConfig().getCFFeaturesConfig().isRecordingAllowed();

                if (!isRecordingAllowed) {
                    Window window = getWindow();
                    if (window != null)
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        } catch (Exception ex) {
            AnalyticsUtil.addEvent(UserEvents.WEB_CLEAR_SECURE_FLAG_EXCEPTION);
        }
    }

    /**
     * No-op hook that subclasses override to reload the full checkout; it is reached through
     * openFullCheckout on the UI thread.
     */
    public void resubmitFullCheckout() {

    }

    @Override
    public void onDestroy() {
        // Methods that guard on a null cfWebView (setDefaultTheme, updateCredInstrumentsInWeb,
        // openFullCheckout) become no-ops once this runs.
        cfWebView = null;
        cfJSOTPInterface = null;
        deregisterNFC();
        super.onDestroy();
    }

    private void deregisterNFC() {
        // Teardown happens only if the NFC bridge was created, and it rechecks the same flag that
        // created it.
        if (cfnfcjsInterface != null) {
            if (configResponse != null) {
                boolean isNfcCardReadEnabled = configResponse.getFeatureConfig().getCFFeaturesConfig().isNfcCardReadEnabled();
                if (isNfcCardReadEnabled) {
                    cfnfcjsInterface.unregisterNFCBroadcastListener();
                    cfnfcjsInterface = null;
                    nfcCardReader = null;
                    nfcCardManager = null;
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        hideExitDialog();
    }

    @Override
    public String getAppName(ApplicationInfo applicationInfo) {
        // getApplicationLabel returns a CharSequence, which is cast to String here.
        return (String) getPackageManager().getApplicationLabel(applicationInfo);
    }

    @Override
    public void openApp(final String app, final String deepLink) {

        HashMap<String, String> properties = new HashMap<>();
        properties.put("opened_app", app);
        AnalyticsUtil.addEvent(UserEvents.WEB_UPI_APP_OPENED, properties);

        Intent launchIntent = new Intent();
        List<ResolveInfo> availableApps;

        launchIntent.setAction(Intent.ACTION_VIEW);
        launchIntent.setData(Uri.parse(deepLink));

        // Collects every activity that can VIEW the deep link, and the loop keeps the first whose
        // package equals app. For example, with packages [a.b, c.d] and app c.d, c.d's activity is
        // chosen.
        availableApps = getPackageManager().queryIntentActivities(launchIntent, 0);

        boolean appAvailable = false;
        ResolveInfo selectedApp = null;

        for (ResolveInfo resInfo : availableApps) {
            if (resInfo.activityInfo.packageName.equals(app)) {
                appAvailable = true;
                selectedApp = resInfo;
                break;
            }
        }

        // When no matching package handles the link, nothing launches, although the "opened"
        // analytics event was already recorded above.
        if (appAvailable) {
            try {
                // Setting the explicit class launches that exact activity with no chooser, and the
                // result comes back to onActivityResult with REQ_CODE_UPI.
                launchIntent.setClassName(selectedApp.activityInfo.packageName, selectedApp.activityInfo.name);
                startActivityForResult(launchIntent, REQ_CODE_UPI);
            } catch (Exception exception) {
                AnalyticsUtil.addEvent(UserEvents.WEB_INTENT_LAUNCHING_ACTIVITY_NOT_FOUND);
            }
        }
    }

    @Override
    public List<ResolveInfo> getAppList(String deepLink) {
        Intent launchIntent = new Intent();
        launchIntent.setAction(Intent.ACTION_VIEW);
        launchIntent.setData(Uri.parse("upi://pay"));
        return getPackageManager().queryIntentActivities(launchIntent, 0);
    }

    @Override
    public String getPhonePeInfo() {
        CFSession.Environment environment = cfPersistence.getEnvironment();
        // The package is chosen by environment. versionCode stays empty unless the app passes the
        // support check, and the JSON has keys versionCode and appPackage.
        String phonePePackage = PhonePeUtil.getPhonePePackage(environment);
        String versionCode = "";
        if (PhonePeUtil.doesPhonePeAppSupportSDKLessWalletIntent(this, environment)) {
            versionCode = PhonePeUtil.getPhonePeVersionCode(this, environment);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("versionCode", versionCode);
            jsonObject.put("appPackage", phonePePackage);
        } catch (Exception exception) {
            CheckoutLogger.getInstance().error(TAG, exception.getMessage());
        }

        return jsonObject.toString();
    }

    @Override
    public void setDefaultTheme() {
        try {
            if (cfWebView != null) {
                // Posted to the UI thread because WebView methods must run there.
                runOnUiThread(this::resetWebViewBackgroundColor);
            }
        }catch (Exception exception) {
            CheckoutLogger.getInstance().error(TAG, "Error in setDefaultTheme::" + exception.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code triggers the page's window.showVerifyUI, including a cancel or missing
        // data.
        if (requestCode == REQ_CODE_UPI) {
            AnalyticsUtil.addEvent(UserEvents.WEB_UPI_VERIFY_TRIGGERED);
            cfWebView.evaluateJavascript("window.showVerifyUI()", value -> { });
        }
    }

    @Override
    public void onOTPReceived(String otp) {
        if (configResponse != null) {
            boolean curAutOTPWebEnabled =
                    configResponse.getFeatureConfig().getCFFeaturesConfig().getAutoOTPReadConfig().isOTPAutoReadWebEnabled();

            if (curAutOTPWebEnabled && cfJSOTPInterface != null) {
                // getCallbackFunction() is used as a String.format pattern with the OTP as its
                // argument. It runs only when the web auto-read flag is on and the OTP bridge
                // still exists.
                cfWebView.evaluateJavascript(String.format(cfJSOTPInterface.getCallbackFunction(), otp), value -> { });
            }
        }
    }

    @Override
    public void setNFCEnabled(boolean isNFCEnabled) {
        // The update is posted to the UI thread before the WebView is touched.
        runOnUiThread(() -> updateNfcEnabledInWeb(isNFCEnabled));
    }

    @Override
    public void onPause() {
        super.onPause();

        // NFC dispatch is disabled while the activity is paused and re-enabled in onResume, so tag
        // reads happen only while it is in front.
        if (nfcCardManager != null) {
            nfcCardManager.disableDispatch();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nfcCardManager != null) {
            nfcCardManager.enableDispatch();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // NFC tag intents reach this activity here, and all other new intents pass through the
        // same handler.
        handleNFCIntent(intent);
    }

    private void handleNFCIntent(Intent intent) {
        try {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null && nfcCardReader != null) {
                NfcCardResponse nfcCardResponse = nfcCardReader.readCard(tag);

                // Only a read that yields a card is used: its type goes to analytics, and its
                // number and expiry go to the page.
                if (nfcCardResponse != null && nfcCardResponse.getEmvCard() != null) {
                    HashMap<String, String> properties = new HashMap<>();
                    properties.put("card_type", nfcCardResponse.getEmvCard().getType().getName());
                    AnalyticsUtil.addEvent(UserEvents.NFC_CARD_INFO_ENTRY_DONE, properties);

                    enterCardDetails(nfcCardResponse.getEmvCard().getCardNumber(), nfcCardResponse.getEmvCard().getExpireDate());
                }
            } else {
                CheckoutLogger.getInstance().error(TAG, "NFC Tag is NULL" );
            }
        }catch (Exception exception){
            CheckoutLogger.getInstance().error(TAG, exception.getMessage());
        }
    }

    private void enterCardDetails(String cardNumber, String expiryDate) {
        try {
            // Posted to the UI thread because the WebView must be called there.
            runOnUiThread(() -> showNfcCardDetailsInWeb(cardNumber, expiryDate));
        }catch (Exception exception) {
            CheckoutLogger.getInstance().error(TAG, "Error in showNFCDetails::" + exception.getMessage());
        }
    }

    private void showNfcCardDetailsInWeb(String cardNumber, String expiryDate){
        // JSONObject.quote makes each value a safe JS string literal. For example, a"b becomes
        // "a\"b", and String.valueOf turns null into "null" before quoting.
        cfWebView.evaluateJavascript("window.showNFCDetails(" + JSONObject.quote(String.valueOf(cardNumber)) + "," + JSONObject.quote(String.valueOf(expiryDate)) + ")", null);
    }

    private void updateNfcEnabledInWeb(boolean isNfcEnabled) {
        // Concatenating the boolean yields a literal call such as window.updateNFCEnabled(true).
        cfWebView.evaluateJavascript("window.updateNFCEnabled(" + isNfcEnabled + ")", null);
    }

    private void updateCredInstrumentsInWeb(String data) {
        if (cfWebView != null) {
            // The redirection URL is quoted as a JS string literal, with null becoming "null",
            // before it is passed to window.updateCredInstruments.
            String jsScript = "window.updateCredInstruments(" + JSONObject.quote(String.valueOf(data)) + ")";
            cfWebView.evaluateJavascript(jsScript, value -> { });
        }
    }

    private void updateCredInstruments(String redirectionUrl) {
        try {
            if (cfWebView != null) {
                AnalyticsUtil.addEvent(UserEvents.CF_CRED_UPDATE_INSTRUMENTS);
                // Analytics is recorded at once, while the WebView call is posted to the UI thread
                // and skipped if cfWebView is null by then.
                runOnUiThread(() -> updateCredInstrumentsInWeb(redirectionUrl));
            }
        }catch (Exception exception) {
            CheckoutLogger.getInstance().error(TAG, "Exception in fetching cred instruments in deeplink==>" + exception.getMessage());
        }
    }

    private void transactionCancelled() {
        // The activity finishes first. The cancelled failure is sent only when an order id is
        // stored, while the analytics event is always recorded.
        this.finish();
        String orderId = cfPersistence.getOrderId();
        if (orderId != null) {
            CFCallbackUtil.sendOnFailure(orderId, CFUtil.getResponseFromError(CFUtil.getCancelledResponse()));
        }
        AnalyticsUtil.addEvent(UserEvents.USER_CANCELLED_TRANSACTION);
    }

    /**
     * Subclasses load the checkout page here; it is called at the end of onCreate setup.
     */
    public abstract void loadFlow();

    /**
     * Optional hook for subclasses to add their own JavaScript bridges before the page loads.
     */
    public void registerFlowBridges() {

    }

    @Override
    public void unregisterNFCBroadcast(BroadcastReceiver broadcastReceiver) {
        try {
            // Any failure is only logged at debug level, such as unregistering a receiver that was
            // never registered.
            unregisterReceiver(broadcastReceiver);
        }catch (Exception exception){
            CheckoutLogger.getInstance().debug(TAG, "Error unregistering NFC Broadcast" );
        }
    }

    @Override
    public void setNFCBroadcastListener(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter){
        try {
            // A registration failure is logged at debug level only, and the page is not told.
            ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception exception) {
            CheckoutLogger.getInstance().debug(TAG, "Error registering NFC Broadcast" );
        }
    }

    @Override
    public boolean isNFCAvailable() {
        return adapter != null;
    }

    @Override
    public boolean isNFCEnabled() {
        if (adapter != null) {
            return adapter.isEnabled();
        }
        return false;
    }

    private String getCredOAuthTypeName() {
        // The account type used for the token lookup differs between sandbox and every other
        // environment.
        if (cfPersistence.getEnvironment() == CFSession.Environment.SANDBOX) {
            return "com.dreamplug.androidapp.dev.oauth";
        } else {
            return "com.dreamplug.androidapp.oauth";
        }
    }

    private void captureCredInstrumentException(String errorMessage) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("CRED_INSTRUMENTS_EXCEPTION", errorMessage);
        AnalyticsUtil.addEvent(UserEvents.CF_CRED_FETCH_INSTRUMENTS_EXCEPTION, properties);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void fetchCredInstruments(String linkData) {
        try {
            CheckoutLogger.getInstance().debug(TAG, linkData);
            AnalyticsUtil.addEvent(UserEvents.CF_CRED_FETCH_INSTRUMENTS_TRIGGERED);
            // A link without client_id gives a null account name, the Account constructor then
            // throws, and the outer catch reports it.
            String clientId = Uri.parse(linkData).getQueryParameter("client_id");

            Bundle data = new Bundle();
            // The options bundle asks for no consent screen and forwards the original link to the
            // authenticator.
            data.putBoolean("disable_consent_ui", true);
            data.putString("trigger_link", linkData);

            AccountManager accountManager = AccountManager.get(this);
            Account account = new Account(clientId, getCredOAuthTypeName());

            // Passing this activity lets AccountManager launch any authenticator UI itself. With a
            // null handler the callback runs on the main thread.
            accountManager.getAuthToken(
                    account,
                    "OAuth",
                    data,
                    this,
                    future -> {
                        try {
                            // getResult throws on cancel, authenticator or IO failure. Those cases
                            // are logged and recorded, and the page is not updated.
                            Bundle bundle = future.getResult();
                            if (bundle != null) {
                                // Only the redirection_url entry of the result is forwarded to the
                                // page.
                                String redirectionUrl = bundle.getString("redirection_url");
                                updateCredInstruments(redirectionUrl);
                            }
                        } catch (Exception exception) {
                            CheckoutLogger.getInstance().error(TAG, "Error in fetching result account manager api==>" + exception.getMessage());
                            captureCredInstrumentException(exception.getMessage());
                        }
                    }, null);
        } catch (Exception exception) {
            CheckoutLogger.getInstance().error(TAG, "Exception in fetching account manager api==>" + exception.getMessage());
            captureCredInstrumentException(exception.getMessage());
        }
    }

    @Override
    public void startOTPReceiver() {
        if (configResponse != null) {
            boolean curAutOTPWebEnabled = configResponse.getFeatureConfig().getCFFeaturesConfig().getAutoOTPReadConfig().isOTPAutoReadWebEnabled();
            // The SMS receiver starts only when the web auto-read flag is on, and this activity is
            // registered as the OTP listener.
            if( curAutOTPWebEnabled){
                registerAndStartReceiver();
                setOtpListener(this);
            }
        }
    }

    @Override
    public void stopOTPReceiver() {
        // Stops the SMS receiver regardless of the flag.
        deregisterSMSReceiver();
    }

    /**
     * No-op hook that subclasses override to change the WebView background before the bridges are
     * added.
     */
    public void setWebViewTransparentBackground() {
    }

    @Override
    public void addSecureFlag() {
        // Window flags must change on the UI thread, so the work is posted there.
        runOnUiThread(this::applySecureFlagIfAllowed);
    }

    @Override
    public void clearSecureFlag() {
        runOnUiThread(this::clearSecureFlagIfAllowed);
    }

    @Override
    public void openFullCheckout() {
        try {
            // Returns early when the WebView is gone; otherwise the UI-thread step checks it again
            // before resubmitting.
            if (cfWebView == null || cfPersistence == null)
                return;

            runOnUiThread(this::resubmitFullCheckoutIfReady);
        }catch (Exception exception) {
            CheckoutLogger.getInstance().error(TAG, "Error in resubmitCheckoutPage::" + exception.getMessage());
        }
    }

    private void resubmitFullCheckoutIfReady() {
        if (cfWebView != null) {
            AnalyticsUtil.addEvent(UserEvents.WEB_JS_FULL_CHECKOUT);
            resubmitFullCheckout();
        }
    }

    @Override
    public void onUserCancelTransaction() {
        // Posted to the UI thread, where the same path as the exit dialog's "Yes" finishes the
        // activity and reports the cancel.
        runOnUiThread(this::transactionCancelled);
    }
}
