/*
 * A contract for objects that return a description string through getDescription.
 */
package com.cashfree.pg.base;

public interface Describable {
    String getDescription();
}
