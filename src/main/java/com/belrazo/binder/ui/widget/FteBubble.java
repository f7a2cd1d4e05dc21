package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.cpiz.android.bubbleview.BubbleLinearLayout;

/**
 * The bubble of a first-time tip, pointing at what the tip is about.
 */
public class FteBubble extends BubbleLinearLayout {

    public FteBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
