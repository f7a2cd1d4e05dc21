package com.belrazo.binder.ui.meet.floating;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetManager;

/**
 * The small meet window that floats over the app while the meet is not shown full screen: the
 * meet's topic; a tap shows the meet full screen again.
 */
public class MeetFloatViewImpl extends FrameLayout {

    public MeetFloatViewImpl(Context context) {
        super(context);
        TextView topic = new TextView(context);
        topic.setText(LiveMeetManager.getInstance().getMeetTopic());
        addView(topic);
    }
}
