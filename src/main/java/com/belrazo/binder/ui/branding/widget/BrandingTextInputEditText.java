package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

import java.util.Locale;

/** A text input of the branded screens, read as typed or tidied. */
public class BrandingTextInputEditText extends TextInputEditText {
    public BrandingTextInputEditText(Context context) {
        super(context);
    }

    public BrandingTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The text as shown, trimmed when asked. */
    public CharSequence getDisplayText(boolean trimmed) {
        CharSequence text = getText() == null ? "" : getText();
        return trimmed ? text.toString().trim() : text;
    }

    /** The whole text, trimmed and lower-cased when asked (for addresses). */
    public CharSequence getFullText(boolean trimmed, boolean lowerCase) {
        String text = getDisplayText(trimmed).toString();
        return lowerCase ? text.toLowerCase(Locale.ROOT) : text;
    }
}
