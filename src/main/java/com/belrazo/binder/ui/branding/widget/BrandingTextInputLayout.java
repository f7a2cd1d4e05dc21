package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

/** A text input layout whose error colour and disabled hint colour the screen may set. */
public class BrandingTextInputLayout extends TextInputLayout {
    private boolean hintDisabledColorEnabled = true;

    public BrandingTextInputLayout(Context context) {
        super(context);
    }

    public BrandingTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With false, a disabled field keeps the hint colour of an enabled one. */
    public void setHintDisabledColorEnabled(boolean enabled) {
        hintDisabledColorEnabled = enabled;
    }

    public void setCustomErrorColor(int color) {
        setErrorTextColor(ColorStateList.valueOf(color));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled || !hintDisabledColorEnabled);
        if (getEditText() != null) {
            getEditText().setEnabled(enabled);
        }
    }
}
