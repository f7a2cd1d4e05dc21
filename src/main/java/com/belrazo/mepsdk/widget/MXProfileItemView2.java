/*
 * Stacks a label, read once from mx_title, over a value text; only the value can be changed
 * afterwards.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

/**
 * A profile field: its label (mx_title) over its value.
 */
public class MXProfileItemView2 extends LinearLayout {
    private final TextView valueView;

    public MXProfileItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TextView labelView = new TextView(context);
        valueView = new TextView(context);
        addView(labelView);
        addView(valueView);
        // Reuses the MXProfileItemView styleable, so the same mx_title attribute names the label.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MXProfileItemView);
        labelView.setText(a.getString(R.styleable.MXProfileItemView_mx_title));
        a.recycle();
    }

    /**
     * Writes the value line below the label; the label itself is fixed after construction.
     */
    public void setTitle(CharSequence value) {
        valueView.setText(value);
    }
}
