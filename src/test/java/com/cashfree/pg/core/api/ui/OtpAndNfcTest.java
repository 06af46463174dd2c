/*
 * Robolectric tests of the checkout page's OTP and NFC JavaScript bridges, each reached through
 * bridge after open. The OTP test broadcasts a hand-built SMS and checks that the page gets a
 * script with the code filled in. It also checks that stopping the receiver, or a config that
 * switches it off, leaves no SMS receiver registered. The NFC tests fake an NFC-capable device,
 * deliver card taps through newIntent while ScriptedIsoDep answers transceive calls from one
 * static queue, and check the page scripts, the log output and that foreground dispatch and the
 * state receiver follow the activity lifecycle. With the NFC flag off, nothing for NFC is set up.
 */
package com.cashfree.pg.core.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.provider.Telephony;

import com.cashfree.pg.core.api.persistence.ConfigResponse;
import com.cashfree.pg.core.hidden.webcheckout.CFNFCJSInterface;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Registers the shadow for the tests in this class, so each IsoDep created while they run is
 * backed by ScriptedIsoDep.
 */
@Config(shadows = OtpAndNfcTest.ScriptedIsoDep.class)
public class OtpAndNfcTest extends CheckoutTestBase {
    /**
     * Each of these intents is used both for sending and as the query for getReceiversForIntent,
     * which lists the receivers whose filter matches its action.
     */
    static final Intent SMS = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
    static final Intent NFC_STATE = new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);

    /** Every IsoDep answers from one scripted queue. */
    @Implements(IsoDep.class)
    public static class ScriptedIsoDep extends ShadowIsoDep {
        /**
         * The queue is static so a test can fill it before any tag is tapped and any IsoDep
         * exists.
         */
        static final Queue<byte[]> ANSWERS = new ArrayDeque<>();

        @Implementation
        @Override
        protected void __constructor__(Tag tag) {
            // Every IsoDep(Tag) hands its transceive calls to this shared queue, which answers
            // them in queue order whatever command is sent. The tag itself is ignored.
            setTransceiveResponseQueue(ANSWERS);
        }
    }

    @Test
    public void otpFromSmsReachesPageCallback() {
        open(new ConfigResponse(false, true, true));
        CFJSOTPInterface otp = bridge("AndroidOTPInterface");
        // The argument is a template in which %s marks where the code goes. With 482913 received,
        // window.fillOtp('%s') becomes window.fillOtp('482913').
        otp.startOTPReceiver("window.fillOtp('%s')");
        // The body surrounds the six digits with other words, so the receiver has to pick the code
        // out of free text.
        app.sendBroadcast(sms("Your OTP is 482913. Do not share it."));
        // sendBroadcast only queues delivery on the main looper. Without idle, the last evaluated
        // script would still be the one from before the SMS.
        idle();
        assertEquals("window.fillOtp('482913')", page.getLastEvaluatedJavascript());
        otp.stopOTPReceiver();
        // After stopping, no registered receiver matches SMS_RECEIVED, which shows that stop
        // unregisters what start registered.
        assertTrue(shadowOf(app).getReceiversForIntent(SMS).isEmpty());

        // This config differs from the first only in its third flag. With that flag false,
        // starting the receiver registers nothing.
        open(new ConfigResponse(false, true, false));
        ((CFJSOTPInterface) bridge("AndroidOTPInterface")).startOTPReceiver("f('%s')");
        assertTrue(shadowOf(app).getReceiversForIntent(SMS).isEmpty());
    }

    /** An SMS-DELIVER PDU with a UCS-2 body. */
    private static Intent sms(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // UTF-16BE gives two bytes per character for text like this, which matches the UCS-2 body
        // the PDU declares.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.writeBytes(bytes("000404812143000852105141000000"));
        // A single length byte counts body octets: the 36-character body gives 72. write keeps
        // only the low eight bits, so a body longer than 127 characters would store a wrapped
        // length.
        pdu.write(text.length);
        pdu.writeBytes(text);
        // The platform reads "pdus" as an array of byte arrays decoded according to "format". A
        // single PDU makes the message unsplit.
        return new Intent(SMS).putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    @Test
    public void nfcCardReadWhenEnabled() {
        // Declaring the NFC feature makes getDefaultAdapter return an adapter, and setEnabled then
        // switches that adapter on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        open(new ConfigResponse(true, true, false));
        CFNFCJSInterface nfc = bridge("AndroidNFCInterface");
        assertTrue(nfc.isNFCAvailable() && nfc.isNFCEnabled());
        // getEnabledActivity records the activity passed to enableForegroundDispatch, so this
        // checks that the resumed activity claimed NFC intents.
        assertSame(activity, shadowOf(adapter).getEnabledActivity());
        // A state broadcast saying the adapter is off reaches the page as
        // window.updateNFCEnabled(false) once idle delivers it.
        app.sendBroadcast(new Intent(NFC_STATE).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF));
        idle();
        assertEquals("window.updateNFCEnabled(false)", page.getLastEvaluatedJavascript());

        // The queue hands these answers out one per transceive call, in order, across both taps
        // below.
        for (String answer : new String[]{"6F094F07A00000000310109000", "6F009000", "77069404080101009000",
                "700E570C4111111111111111D28122019000", "6A82"}) {
            ScriptedIsoDep.ANSWERS.add(bytes(answer));
        }
        // newIntent delivers the tag intent to the running activity, as a tap does under
        // foreground dispatch. The assertion follows with no idle, so the card is read and the
        // page is called inside this call.
        controller.newIntent(tapped());
        assertEquals("window.showNFCDetails(\"4111111111111111\",\"12\\/28\")", page.getLastEvaluatedJavascript());
        // The card type reaches only the log, not the page script.
        assertTrue(logged("NFC_CARD_INFO_ENTRY_DONE {card_type=VISA}"));
        // The second tap draws whatever answers the first tap left in the queue, and it must end
        // in a "Card refused" log line.
        controller.newIntent(tapped());
        assertTrue(logged("Card refused"));

        // Pausing has to release foreground dispatch for the same activity that claimed it.
        controller.pause();
        assertSame(activity, shadowOf(adapter).getDisabledActivity());
        controller.stop().destroy();
        // Once the activity is destroyed, no receiver matches the adapter state action, so the
        // state receiver has been unregistered by this point at the latest.
        assertTrue(shadowOf(app).getReceiversForIntent(NFC_STATE).isEmpty());
    }

    @Test
    public void nfcUntouchedWhenConfigOff() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        open(new ConfigResponse(false, true, false));
        // No NFC interface was added to the page, so bridge returns null.
        assertNull(bridge("AndroidNFCInterface"));
        assertNull(shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
        assertTrue(shadowOf(app).getReceiversForIntent(NFC_STATE).isEmpty());
    }

    private static Intent tapped() {
        // The tag only has to let the activity build an IsoDep; ScriptedIsoDep ignores it and
        // answers from the queue.
        Tag tag = Tag.createMockTag(new byte[]{1}, new int[]{3}, new Bundle[]{new Bundle()}, 0L);
        // A tech-discovered action with EXTRA_TAG has the shape of a tap delivered through
        // foreground dispatch.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private static byte[] bytes(String hex) {
        // Two hex digits make one byte, and an odd final digit is dropped because the length is
        // halved with rounding down.
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // parseInt gives 0 to 255, and the cast keeps the low eight bits, so "FF" becomes 255
            // and then -1.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
