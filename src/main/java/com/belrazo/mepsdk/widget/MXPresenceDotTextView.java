/*
 * Shows a presence status as its label text with a coloured dot at the start; setStatus sets both
 * at once.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.LastSeenUtils;

/**
 * A user's presence as a coloured dot and the status's name.
 */
public class MXPresenceDotTextView extends AppCompatTextView {

    public MXPresenceDotTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatus(PresenceInteractor.PresenceInfo info) {
        // A null info is read as status 0, which gets no dot.
        int status = info == null ? 0 : info.status;
        setText(LastSeenUtils.presenceLabel(status));
        // Status 100 picks the available dot and 200 the busy dot; any other status gets 0, which
        // clears the left drawable.
        int dot = status == 100 ? R.drawable.mep_presence_available : status == 200 ? R.drawable.mep_presence_busy : 0;
        setCompoundDrawablesWithIntrinsicBounds(dot, 0, 0, 0);
    }
}
