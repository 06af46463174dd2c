/*
 * Looks up the wallet app by package name, using the preprod package in sandbox and the regular
 * one otherwise, and reads its installed version code. That version is either returned as text or
 * compared with MIN_WALLET_INTENT_VERSION_CODE. A missing app yields -1, so it is reported as "-1"
 * and never passes the check.
 */
package com.cashfree.pg.core.hidden.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cashfree.pg.core.api.CFSession;

public final class PhonePeUtil {
    /**
     * The lowest installed version code that handles the wallet intent.
     */
    public static final long MIN_WALLET_INTENT_VERSION_CODE = 94000;

    private PhonePeUtil() {
    }

    public static String getPhonePePackage(CFSession.Environment environment) {
        // Any environment other than SANDBOX, null included, gets the production package.
        return environment == CFSession.Environment.SANDBOX ? "com.phonepe.app.preprod" : "com.phonepe.app";
    }

    public static String getPhonePeVersionCode(Context context, CFSession.Environment environment) {
        return String.valueOf(installedVersionCode(context, environment));
    }

    public static boolean doesPhonePeAppSupportSDKLessWalletIntent(Context context, CFSession.Environment environment) {
        return installedVersionCode(context, environment) >= MIN_WALLET_INTENT_VERSION_CODE;
    }

    /**
     * -1 when the app is not installed.
     */
    private static long installedVersionCode(Context context, CFSession.Environment environment) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(getPhonePePackage(environment), 0);
            // getLongVersionCode is available from API 28; older releases read the int versionCode
            // field instead.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
            return -1;
        }
    }
}
