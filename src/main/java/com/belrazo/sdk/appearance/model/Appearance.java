/*
 * Holds navigation bar background and foreground colors, both starting at -1, exposed through
 * getters only.
 */
package com.belrazo.sdk.appearance.model;

/**
 * Navigation bar colors; -1 means not set.
 */
public class Appearance {

    private int navBackgroundColor = -1;
    private int navForegroundColor = -1;

    public int getNavBackgroundColor() {
        return navBackgroundColor;
    }

    public int getNavForegroundColor() {
        return navForegroundColor;
    }
}
