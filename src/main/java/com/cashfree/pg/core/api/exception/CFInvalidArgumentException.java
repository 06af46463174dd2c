/*
 * A checked exception that carries only a message; CFError builds it for builder arguments that
 * are missing.
 */
package com.cashfree.pg.core.api.exception;

public class CFInvalidArgumentException extends Exception {
    public CFInvalidArgumentException(String message) {
        super(message);
    }
}
