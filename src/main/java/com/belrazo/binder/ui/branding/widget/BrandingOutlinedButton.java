package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.belrazo.binder.theme.BrandingManager;

/**
 * A branding button drawn as an outline (stroke and text in the branding colour), or filled once
 * the outline is turned off.
 */
public class BrandingOutlinedButton extends BrandingMaterialButton {
    private boolean outlineEnabled = true;

    public BrandingOutlinedButton(Context context) {
        this(context, null);
    }

    public BrandingOutlinedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding();
    }

    public void setOutlineEnabled(boolean enabled) {
        outlineEnabled = enabled;
        applyBranding();
    }

    @Override
    public void applyBranding() {
        if (outlineEnabled) {
            int brandingColor = BrandingManager.getInstance().getBrandingColor();
            setEnabledColor(Color.TRANSPARENT);
            setEnabledTextColor(brandingColor);
            setCustomStrokeColor(brandingColor);
        } else {
            setCustomStrokeColor(Color.TRANSPARENT);
            super.applyBranding();
        }
    }
}
