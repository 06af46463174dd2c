/*
 * Lets the page ask whether NFC exists and is switched on, forwarding both questions to a
 * host-supplied CFNFCFeatureInterface. State changes are pushed back through that same interface.
 * The constructor hands the state receiver to the host through setNFCBroadcastListener, and it
 * stays registered until unregisterNFCBroadcastListener passes it back. Only the two query methods
 * can be called from JavaScript.
 */
package com.cashfree.pg.core.hidden.webcheckout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.webkit.JavascriptInterface;

/**
 * The page's AndroidNFCInterface bridge. From creation it listens for the adapter being switched
 * on or off and reports that through setNFCEnabled.
 */
public class CFNFCJSInterface {
    private final CFNFCFeatureInterface featureInterface;
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            // Transitional states, such as turning on or turning off, are ignored, and a missing
            // extra reads as off.
            if (state == NfcAdapter.STATE_ON || state == NfcAdapter.STATE_OFF) {
                featureInterface.setNFCEnabled(state == NfcAdapter.STATE_ON);
            }
        }
    };

    public CFNFCJSInterface(CFNFCFeatureInterface featureInterface) {
        this.featureInterface = featureInterface;
        featureInterface.setNFCBroadcastListener(stateReceiver,
                new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
    }

    public interface CFNFCFeatureInterface {
        boolean isNFCAvailable();

        boolean isNFCEnabled();

        void setNFCEnabled(boolean isNFCEnabled);

        void setNFCBroadcastListener(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter);

        void unregisterNFCBroadcast(BroadcastReceiver broadcastReceiver);
    }

    @JavascriptInterface
    public boolean isNFCAvailable() {
        return featureInterface.isNFCAvailable();
    }

    @JavascriptInterface
    public boolean isNFCEnabled() {
        return featureInterface.isNFCEnabled();
    }

    public void unregisterNFCBroadcastListener() {
        featureInterface.unregisterNFCBroadcast(stateReceiver);
    }
}
