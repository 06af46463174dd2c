/*
 * An immutable pair of colour strings, one for the navigation bar and one for buttons. Both are
 * fixed at construction, stored exactly as given and read back through getters.
 */
package com.cashfree.pg.core.api;

/**
 * Colours of the checkout screen, as colour strings such as "#6A3FD3".
 */
public final class CFTheme {
    private final String navigationBarBackgroundColor;
    private final String buttonBackgroundColor;

    public CFTheme(String navigationBarBackgroundColor, String buttonBackgroundColor) {
        this.navigationBarBackgroundColor = navigationBarBackgroundColor;
        this.buttonBackgroundColor = buttonBackgroundColor;
    }

    public String getNavigationBarBackgroundColor() {
        return navigationBarBackgroundColor;
    }

    public String getButtonBackgroundColor() {
        return buttonBackgroundColor;
    }
}
