package com.cpiz.android.bubbleview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the BubbleView library's BubbleLinearLayout (com.cpiz.android:bubbleview, not
 * served): a LinearLayout shown as a bubble.
 */
public class BubbleLinearLayout extends LinearLayout implements BubbleStyle {
    public BubbleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
