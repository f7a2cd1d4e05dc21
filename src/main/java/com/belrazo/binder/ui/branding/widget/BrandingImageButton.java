package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

/** An image button whose icon is tinted with the given colour. */
public class BrandingImageButton extends AppCompatImageButton {
    public BrandingImageButton(Context context) {
        super(context);
    }

    public BrandingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomEnableColor(int color) {
        setColorFilter(color);
    }
}
