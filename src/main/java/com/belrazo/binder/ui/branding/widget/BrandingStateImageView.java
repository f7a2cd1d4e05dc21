package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.theme.BrandingManager;

/** An image that takes the branding colour while it is activated, and grey otherwise. */
public class BrandingStateImageView extends AppCompatImageView {
    public BrandingStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setActivated(false);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        setColorFilter(activated ? BrandingManager.getInstance().getBrandingColor()
                : BrandingManager.getInstance().getGrey60Color());
    }
}
