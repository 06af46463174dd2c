/*
 * Holds a UPI subscription payment choice, made of a mode and a UPI ID, that can only be created
 * through the nested builder; the builder rejects a missing mode or a null or empty ID before it
 * creates the immutable object.
 */
package com.cashfree.pg.core.api.subscription.upi;

import com.cashfree.pg.base.Describable;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

import com.google.common.base.Strings;

public final class CFSubsUpi implements Describable {
    private final CFSubsUpi.Mode mode;
    private final String upiID;

    /**
     * Private, so instances come only from build(), which has already checked both arguments.
     */
    private CFSubsUpi(CFSubsUpi.Mode mode, String upiID) {
        this.mode = mode;
        this.upiID = upiID;
    }

    @Override
    public String getDescription() {
        // Mode is non-null here because build() checked it, so mode.name() cannot fail.
        return "Subs UPI DETAILS\n" +
                "-----------\n" +
                "Mode: " + mode.name() + "\n" +
                "UPI ID: " + upiID + "\n" +
                "-----------";
    }

    public CFSubsUpi.Mode getMode() {
        return mode;
    }

    public String getUpiID() {
        return upiID;
    }

    public static final class CFSubsUpiBuilder {
        private CFSubsUpi.Mode mode;
        private String upiID;

        public CFSubsUpi build() throws CFInvalidArgumentException {
            if (mode == null) {
                throw CFError.UPI_MODE_MISSING.getException();
            }

            // Checked after the mode, so when both are missing the mode error is thrown first.
            if (Strings.isNullOrEmpty(upiID)) {
                throw CFError.UPI_ID_MISSING.getException();
            }

            return new CFSubsUpi(mode, upiID);
        }

        public CFSubsUpi.CFSubsUpiBuilder setMode(CFSubsUpi.Mode mode) {
            this.mode = mode;
            return this;
        }

        public CFSubsUpi.CFSubsUpiBuilder setUPIID(String upiID) {
            this.upiID = upiID;
            return this;
        }
    }

    public enum Mode {
        COLLECT,
        INTENT
    }
}
