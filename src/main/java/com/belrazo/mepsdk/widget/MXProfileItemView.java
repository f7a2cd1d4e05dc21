/*
 * Builds a horizontal row in code with a title that fills the free width and an info text at the
 * end. The title comes from the mx_title attribute when inflated from XML and can be replaced
 * later with setTitle.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

/**
 * A profile row: its title (mx_title) on the left, an info text with an optional icon on the
 * right.
 */
public class MXProfileItemView extends LinearLayout {
    private final TextView titleView;
    private final TextView infoView;

    public MXProfileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        infoView = new TextView(context);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(infoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // getString yields null when mx_title is not set, which leaves the title empty. The
        // TypedArray is recycled right after, as the platform requires.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MXProfileItemView);
        titleView.setText(a.getString(R.styleable.MXProfileItemView_mx_title));
        a.recycle();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setInfoText(CharSequence text) {
        infoView.setText(text);
    }

    public void setInfoTextDrawable(int resId) {
        infoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
    }
}
