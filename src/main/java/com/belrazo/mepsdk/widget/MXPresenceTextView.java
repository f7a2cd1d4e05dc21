package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.mepsdk.util.LastSeenUtils;

/**
 * A user's presence in words: the status, and its message when there is one.
 */
public class MXPresenceTextView extends AppCompatTextView {

    public MXPresenceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPresence(int status, String message) {
        String label = getResources().getString(LastSeenUtils.presenceLabel(status));
        setText(TextUtils.isEmpty(message) ? label : label + " - " + message);
    }
}
