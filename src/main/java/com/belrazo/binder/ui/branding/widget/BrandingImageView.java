package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.theme.BrandingManager;

/** An image tinted with the branding colour, or with a colour the screen sets. */
public class BrandingImageView extends AppCompatImageView {
    public BrandingImageView(Context context) {
        super(context);
    }

    public BrandingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomEnableColor(int color) {
        setColorFilter(color);
    }

    public void applyBranding() {
        setColorFilter(BrandingManager.getInstance().getBrandingColor());
    }
}
