/*
 * Starts the given scheduled meet through the shared LiveMeetManager with default join parameters,
 * then closes the calling screen when the start completes, or shows the unable-to-start dialog
 * when it fails and leaves the screen open.
 */
package com.belrazo.mepsdk.handler;

import android.app.Activity;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.session.MeetSessionCore;
import com.belrazo.mepsdk.util.RecurringMeetUtils;

/**
 * Starts a scheduled meet from its details screen, which closes once the meet is up.
 */
public class StartMeetHandler {
    private final Activity activity;
    private final UserBinder meet;

    public StartMeetHandler(Activity activity, UserBinder meet) {
        this.activity = activity;
        this.meet = meet;
    }

    public void start() {
        // A fresh JoinParams is built on every call, so no settings carry over from one start to
        // the next.
        LiveMeetManager.getInstance().startScheduledMeet(meet, new MeetSessionCore.JoinParams(), new LiveMeetManager.MeetStartCallback() {
            @Override
            public void onCompleted(String content) {
                activity.finish();
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                RecurringMeetUtils.showUnableMeetDialog(false);
            }
        });
    }
}
