package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * An edit text that MXStackActivity takes the focus from when the user touches outside it.
 */
public class ClearFocusEditText extends AppCompatEditText {

    public ClearFocusEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
