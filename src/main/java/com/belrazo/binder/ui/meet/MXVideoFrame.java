/*
 * A FrameLayout that reports each finished tap to the one listener set on it. Events the listener
 * does not take go to the normal FrameLayout handling.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The frame the meet's video is placed in; a tap on it is reported to its listener.
 */
public class MXVideoFrame extends FrameLayout {

    public interface OnEventListener {
        void onFrameEvent(MXVideoFrame view);
    }

    private OnEventListener listener;

    public MXVideoFrame(Context context) {
        super(context);
    }

    public MXVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting is reported and consumed, and only with a listener set; every
        // other action, and any event while the listener is null, falls through to FrameLayout.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onFrameEvent(this);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
