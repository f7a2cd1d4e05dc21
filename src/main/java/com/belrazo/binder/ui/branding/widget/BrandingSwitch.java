/*
 * Tints a switch's thumb by state, using the branding colour when checked and a fixed colour
 * otherwise; the colours are read once, at construction.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.belrazo.binder.theme.BrandingManager;

/** A switch whose thumb is drawn in the branding colour when on. */
public class BrandingSwitch extends SwitchCompat {
    public BrandingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ColorStateList takes the first entry whose states match, so the checked set must come
        // first; the empty set matches everything else.
        int[][] states = {{android.R.attr.state_checked}, {}};
        setThumbTintList(new ColorStateList(states, new int[]{BrandingManager.getInstance().getBrandingColor(), 0xFFF1F1F1}));
    }
}
