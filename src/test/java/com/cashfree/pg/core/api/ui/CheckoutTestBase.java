/*
 * Robolectric base for the checkout UI tests. Before each test it resets the shared persistence
 * and installs a checkout callback that turns every verify or failure into a line of text in
 * merchant. A test then calls open with a config, which launches CFWebCheckoutActivity on URL and
 * keeps the controller, the activity and the shadow of its CFWebView. bridge, idle and logged then
 * let the test reach a JavaScript interface the page registered, run pending main-looper work and
 * search captured log output.
 */
package com.cashfree.pg.core.api.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cashfree.pg.core.R;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.persistence.ConfigResponse;
import com.cashfree.pg.core.api.utils.CFCallbackUtil;
import com.cashfree.pg.core.api.utils.CFErrorResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Starts the checkout as an app does and records what the merchant callback receives. */
@RunWith(RobolectricTestRunner.class)
public abstract class CheckoutTestBase {
    static final String URL = "https://pay.example.test/checkout/s1";
    final Application app = RuntimeEnvironment.getApplication();
    final CFPersistence persistence = CFPersistence.getInstance();
    /**
     * Each callback call adds one string. For example, a verify for order_1 gives "verify
     * order_1", so a test can compare the exact sequence of calls.
     */
    final List<String> merchant = new ArrayList<>();
    ActivityController<CFWebCheckoutActivity> controller;
    CFWebCheckoutActivity activity;
    ShadowWebView page;

    @Before
    public void checkout() {
        // This runs before every test, so each test starts with no theme, order order_1 and the
        // production environment, and open only has to add the config.
        persistence.setTheme(null);
        persistence.setOrderId("order_1");
        persistence.setEnvironment(CFSession.Environment.PRODUCTION);
        CFCallbackUtil.setCheckoutCallback(new CFCallbackUtil.CFCheckoutResponseCallback() {
            public void onPaymentVerify(String orderId) {
                merchant.add("verify " + orderId);
            }

            public void onPaymentFailure(CFErrorResponse error, String orderId) {
                // Order id, error code and message are joined with spaces, so one string
                // comparison checks a whole failure.
                merchant.add("failure " + orderId + " " + error.getCode() + " " + error.getMessage());
            }
        });
    }

    /**
     * The config is stored before the activity is built because setup() takes the activity through
     * create, start and resume in one call, and the tests show its flags deciding what gets set
     * up. Calling open again replaces controller, activity and page.
     */
    void open(ConfigResponse config) {
        persistence.setConfigResponse(config);
        Intent intent = new Intent(app, CFWebCheckoutActivity.class).putExtra(CFWebCheckoutActivity.EXTRA_CHECKOUT_URL, URL);
        controller = Robolectric.buildActivity(CFWebCheckoutActivity.class, intent).setup();
        activity = controller.get();
        // The cast needs the view with this id to be a CFWebView. Its shadow records the
        // JavaScript interfaces that were added and the last script that was evaluated.
        page = shadowOf((CFWebView) activity.findViewById(R.id.cf_web_checkout_web_view));
    }

    @SuppressWarnings("unchecked")
    <T> T bridge(String name) {
        // The result type comes from the assignment target. A name that was never registered gives
        // null, which nfcUntouchedWhenConfigOff relies on.
        return (T) page.getJavascriptInterface(name);
    }

    static void idle() {
        // Runs the broadcasts and posted work waiting on the main looper, so their effects are
        // visible before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean logged(String text) {
        // Matches a substring against every log line ShadowLog has captured, whatever its tag or
        // level.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }
}
