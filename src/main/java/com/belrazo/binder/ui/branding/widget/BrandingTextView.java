/*
 * A plain AppCompatTextView subclass with the two usual view constructors and no behaviour of its
 * own.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/** A text view of the branded screens. */
public class BrandingTextView extends AppCompatTextView {
    public BrandingTextView(Context context) {
        super(context);
    }

    public BrandingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
