package com.belrazo.binder.ui.page.layer;

import android.graphics.ColorFilter;

/**
 * The page layer of action marks (sign/todo); the host sets the branding filter they are tinted with.
 */
public class ActionLayer {
    public static ColorFilter colorFilter;
}
