/*
 * Exposes a fixed set of calls to the checkout page's JavaScript and hands each one to the
 * CFWebIntentInterface given at construction, which does the host-side work. getAppList is the
 * only method with logic of its own: it turns the host's resolved activities into a JSON string,
 * because a JavaScript bridge method can only hand back primitives and strings. Every other method
 * returns or acts exactly as the delegate does. WebView calls these annotated methods on its own
 * background thread, not the UI thread, so delegate implementations must move any view work to the
 * main thread.
 */
package com.cashfree.pg.core.hidden.webcheckout;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.webkit.JavascriptInterface;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's Android bridge: UPI apps, PhonePe info, theme, secure flag, CRED and cancel.
 */
public class CFWebIntentJSInterface {
    /**
     * Receives every call the page makes; it is final, so one activity-side implementation serves
     * the bridge for its whole life.
     */
    private final CFWebIntentInterface webIntentInterface;

    public CFWebIntentJSInterface(CFWebIntentInterface webIntentInterface) {
        this.webIntentInterface = webIntentInterface;
    }

    /**
     * Host-side contract behind the bridge; its getAppList and getAppName results together feed
     * the JSON that the page-facing getAppList builds.
     */
    public interface CFWebIntentInterface {
        String getAppName(ApplicationInfo applicationInfo);

        void openApp(String app, String deepLink);

        List<ResolveInfo> getAppList(String deepLink);

        String getPhonePeInfo();

        void setDefaultTheme();

        void fetchCredInstruments(String linkData);

        void addSecureFlag();

        void clearSecureFlag();

        void openFullCheckout();

        void onUserCancelTransaction();
    }

    /**
     * A JSON array of the apps that take the link, each with its appName and appPackage.
     */
    @JavascriptInterface
    public String getAppList(String deepLink) throws JSONException {
        JSONArray apps = new JSONArray();
        // Each resolved entry adds one object in the delegate's order, so an empty list from the
        // delegate gives the string "[]".
        for (ResolveInfo info : webIntentInterface.getAppList(deepLink)) {
            apps.put(new JSONObject()
                    .put("appName", webIntentInterface.getAppName(info.activityInfo.applicationInfo))
                    .put("appPackage", info.activityInfo.packageName));
        }
        return apps.toString();
    }

    @JavascriptInterface
    public void openApp(String app, String deepLink) {
        webIntentInterface.openApp(app, deepLink);
    }

    @JavascriptInterface
    public String getPhonePeInfo() {
        return webIntentInterface.getPhonePeInfo();
    }

    @JavascriptInterface
    public void setDefaultTheme() {
        webIntentInterface.setDefaultTheme();
    }

    @JavascriptInterface
    public void fetchCredInstruments(String linkData) {
        webIntentInterface.fetchCredInstruments(linkData);
    }

    @JavascriptInterface
    public void addSecureFlag() {
        webIntentInterface.addSecureFlag();
    }

    @JavascriptInterface
    public void clearSecureFlag() {
        webIntentInterface.clearSecureFlag();
    }

    @JavascriptInterface
    public void openFullCheckout() {
        webIntentInterface.openFullCheckout();
    }

    @JavascriptInterface
    public void onUserCancelTransaction() {
        webIntentInterface.onUserCancelTransaction();
    }
}
