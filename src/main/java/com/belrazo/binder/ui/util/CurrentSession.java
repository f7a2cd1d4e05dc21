package com.belrazo.binder.ui.util;

/**
 * The signed-in session as the screens see it.
 */
public class CurrentSession {

    private static final CurrentSession instance = new CurrentSession();

    public static CurrentSession getInstance() {
        return instance;
    }
}
