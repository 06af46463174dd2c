/*
 * Plain JUnit tests of the subscription UPI builder: a valid collect request renders a fixed
 * multi-line description, and build() checks the mode before the UPI id. Errors are compared by
 * message with the exception that each CFError supplies.
 */
package com.cashfree.pg.core.api.subscription.upi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

import org.junit.Test;

public class CFSubsUpiTest {

    @Test
    public void buildsAndDescribes() throws Exception {
        CFSubsUpi upi = new CFSubsUpi.CFSubsUpiBuilder().setMode(CFSubsUpi.Mode.COLLECT).setUPIID("shop@bank").build();
        assertEquals("Subs UPI DETAILS\n-----------\nMode: COLLECT\nUPI ID: shop@bank\n-----------", upi.getDescription());
    }

    @Test
    public void modeErrorFirstThenMissingOrEmptyId() {
        assertError(CFError.UPI_MODE_MISSING, new CFSubsUpi.CFSubsUpiBuilder());
        CFSubsUpi.CFSubsUpiBuilder intent = new CFSubsUpi.CFSubsUpiBuilder().setMode(CFSubsUpi.Mode.INTENT);
        assertError(CFError.UPI_ID_MISSING, intent);
        // An empty id counts as missing, the same as never setting one.
        assertError(CFError.UPI_ID_MISSING, intent.setUPIID(""));
    }

    private static void assertError(CFError error, CFSubsUpi.CFSubsUpiBuilder builder) {
        assertEquals(error.getException().getMessage(),
                assertThrows(CFInvalidArgumentException.class, builder::build).getMessage());
    }
}
