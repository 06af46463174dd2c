/*
 * A process-wide singleton, created eagerly in a static field, whose private constructor leaves
 * getInstance as the only way to reach it. Each of the four fields is null until its setter runs,
 * and a setter overwrites the old value without any check.
 */
package com.cashfree.pg.core.api.persistence;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;

/**
 * Holds the running checkout's theme, environment, order id and config. The code that starts a
 * checkout sets them before the checkout activity opens.
 */
public final class CFPersistence {
    private static final CFPersistence INSTANCE = new CFPersistence();
    private CFTheme theme;
    private CFSession.Environment environment;
    private String orderId;
    /**
     * CoreBaseActivity copies this value in onCreate. A response set later is not seen by an
     * activity that already exists, and null here leaves that activity's configResponse null.
     */
    private ConfigResponse configResponse;

    private CFPersistence() {
    }

    public static CFPersistence getInstance() {
        return INSTANCE;
    }

    public CFTheme getTheme() {
        return theme;
    }

    public void setTheme(CFTheme theme) {
        this.theme = theme;
    }

    public CFSession.Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(CFSession.Environment environment) {
        this.environment = environment;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public ConfigResponse getConfigResponse() {
        return configResponse;
    }

    public void setConfigResponse(ConfigResponse configResponse) {
        this.configResponse = configResponse;
    }
}
