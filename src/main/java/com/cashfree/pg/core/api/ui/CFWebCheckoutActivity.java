/*
 * Loads the URL from the checkoutUrl intent extra into the web view, and a full resubmit simply
 * loads it again.
 */
package com.cashfree.pg.core.api.ui;

public class CFWebCheckoutActivity extends BaseCheckoutWebActivity {
    public static final String EXTRA_CHECKOUT_URL = "checkoutUrl";

    @Override
    public void loadFlow() {
        cfWebView.loadUrl(getIntent().getStringExtra(EXTRA_CHECKOUT_URL));
    }

    @Override
    public void resubmitFullCheckout() {
        loadFlow();
    }
}
