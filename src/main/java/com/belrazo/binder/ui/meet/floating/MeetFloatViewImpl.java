package com.belrazo.binder.ui.meet.floating;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The small meet window that floats over the app while the meet is not shown full screen.
 */
public class MeetFloatViewImpl extends FrameLayout {

    public MeetFloatViewImpl(Context context) {
        super(context);
    }
}
