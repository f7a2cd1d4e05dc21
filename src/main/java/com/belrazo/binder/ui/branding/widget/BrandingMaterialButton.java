/*
 * Draws a button's background as a rounded rectangle from two colour fields, fill and stroke.
 * Every setter that changes either field rebuilds the background at once. Construction applies the
 * branding fill with white text.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.belrazo.binder.theme.BrandingManager;

/**
 * A rounded button filled with the branding colour; screens may set their own fill, text and
 * stroke colours.
 */
public class BrandingMaterialButton extends AppCompatButton {
    /**
     * Fill colour; it stays zero until applyBranding sets it during construction.
     */
    protected int enabledColor;
    protected int strokeColor = Color.TRANSPARENT;

    public BrandingMaterialButton(Context context) {
        this(context, null);
    }

    public BrandingMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This may run a subclass override before the subclass's own field initializers have run.
        applyBranding();
    }

    public void setEnabledColor(int color) {
        enabledColor = color;
        updateBackground();
    }

    public void setEnabledTextColor(int color) {
        setTextColor(color);
    }

    public void setCustomStrokeColor(int color) {
        strokeColor = color;
        updateBackground();
    }

    /**
     * Draws the button again with the colours set.
     */
    public void refreshColors() {
        updateBackground();
    }

    /** Drops the custom colours: no fill, no stroke. */
    public void clearStyle() {
        // A transparent fill and stroke leave only the text visible.
        enabledColor = Color.TRANSPARENT;
        strokeColor = Color.TRANSPARENT;
        updateBackground();
    }

    public void applyBranding() {
        setEnabledColor(BrandingManager.getInstance().getBrandingColor());
        setEnabledTextColor(Color.WHITE);
    }

    protected void updateBackground() {
        GradientDrawable background = new GradientDrawable();
        // The radius is 4 dp in pixels: at density 2.0 it is 8 px.
        background.setCornerRadius(getResources().getDisplayMetrics().density * 4);
        background.setColor(enabledColor);
        // The stroke is 1 dp rounded to whole pixels (density 1.5 gives 2 px), and it is drawn
        // even while the stroke colour is transparent.
        background.setStroke(Math.round(getResources().getDisplayMetrics().density), strokeColor);
        setBackground(background);
    }
}
