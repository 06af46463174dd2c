/*
 * Fixed validation errors for the UPI builder. Each call to getException returns a new
 * CFInvalidArgumentException carrying that error's message.
 */
package com.cashfree.pg.core.api.utils;

import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;

public enum CFError {
    UPI_MODE_MISSING("The UPI mode is missing. Set it with setMode()."),
    UPI_ID_MISSING("The UPI ID is missing or empty. Set it with setUPIID().");

    private final String message;

    CFError(String message) {
        this.message = message;
    }

    public CFInvalidArgumentException getException() {
        return new CFInvalidArgumentException(message);
    }
}
