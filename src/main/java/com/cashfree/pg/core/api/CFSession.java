/*
 * Lists the two checkout environments, sandbox and production, that other code branches on.
 */
package com.cashfree.pg.core.api;

public final class CFSession {
    public enum Environment {
        SANDBOX,
        PRODUCTION
    }
}
