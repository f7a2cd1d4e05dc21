/*
 * Wraps a resource icon and tints it; mutate() gives it its own state, so the tint does not reach
 * other users of that icon.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.graphics.drawable.DrawableWrapper;

import com.belrazo.binder.ui.app.AppResources;

/**
 * An icon drawable tinted with one color.
 */
class TintedIconDrawable extends DrawableWrapper {

    TintedIconDrawable(int color, int iconResId) {
        super(AppResources.getDrawable(iconResId).mutate());
        getDrawable().setTint(color);
    }
}
