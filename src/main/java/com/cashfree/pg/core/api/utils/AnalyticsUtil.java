/*
 * Records user events only as debug lines through the checkout logger, each as the event name
 * followed by its property map.
 */
package com.cashfree.pg.core.api.utils;

import com.cashfree.pg.core.hidden.analytics.UserEvents;

import java.util.Collections;
import java.util.Map;

import logger.CheckoutLogger;

public final class AnalyticsUtil {
    private static final String TAG = "AnalyticsUtil";

    private AnalyticsUtil() {
    }

    public static void addEvent(UserEvents event) {
        // With no properties, the logged line ends in {}, the text of an empty map.
        addEvent(event, Collections.emptyMap());
    }

    public static void addEvent(UserEvents event, Map<String, String> properties) {
        CheckoutLogger.getInstance().debug(TAG, event.name() + " " + properties);
    }
}
