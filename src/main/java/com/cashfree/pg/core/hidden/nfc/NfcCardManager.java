package com.cashfree.pg.core.hidden.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Build;

/**
 * Sends IsoDep tags tapped while the activity is in front to that activity as a new intent.
 * Nothing happens on a device without NFC.
 */
public class NfcCardManager {
    private final Activity activity;
    private final NfcAdapter adapter;

    public NfcCardManager(Activity activity) {
        this.activity = activity;
        this.adapter = NfcAdapter.getDefaultAdapter(activity);
    }

    public void enableDispatch() {
        if (adapter != null) {
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The system fills the tag into the intent, so it must stay mutable.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
            adapter.enableForegroundDispatch(activity, pendingIntent,
                    new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)},
                    new String[][]{{IsoDep.class.getName()}});
        }
    }

    public void disableDispatch() {
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }
}
