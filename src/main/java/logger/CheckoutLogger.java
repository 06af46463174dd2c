/*
 * A single shared logger that writes error and debug lines to Android's Log under the caller's
 * tag; String.valueOf turns a null message into the text "null".
 */
package logger;

import android.util.Log;

public final class CheckoutLogger {
    private static final CheckoutLogger INSTANCE = new CheckoutLogger();

    private CheckoutLogger() {
    }

    public static CheckoutLogger getInstance() {
        return INSTANCE;
    }

    public void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
