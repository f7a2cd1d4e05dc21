/*
 * Handles the outcome of an anonymous session join started by AnonymousJoinStep. On success it
 * stores the session and its listeners on the step's LiveMeetManager. It then checks whether the
 * host is present: a personal room with no owner among the participants reports WAITING, and any
 * other room joins chat and reports the session id as available. On failure, an error that
 * CurrentSession classes as a session error only hides the progress indicator, and any other error
 * goes to the step's listener.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.meetsdk.session.MeetSessionImpl2;
import com.belrazo.util.Log;

import java.util.List;

class AnonymousJoinCallback implements MeetCallback<MeetSession> {

    /**
     * The step that began the join. The manager, listener and session key are all read through it,
     * so the step and this callback share one set of state.
     */
    final AnonymousJoinStep step;

    AnonymousJoinCallback(AnonymousJoinStep step) {
        this.step = step;
    }

    @Override
    public void onCompleted(MeetSession session) {
        Log.i("LiveMeetManager", "joinSessionAsAnonymousForApp successfully!");
        LiveMeetManager.logWithTag("LiveMeetManager", "joinSessionAsAnonymousForApp() onCompleted");
        step.liveMeetManager.foreground.addListener(step.liveMeetManager);
        // The session is stored on the manager before the listeners are attached, because the next
        // lines and getBinder reach it through this field.
        step.liveMeetManager.meetSession = (MeetSessionImpl2) session;
        step.liveMeetManager.meetSession.setPresenterListener(step.liveMeetManager.roleChangeListener);
        step.liveMeetManager.meetSession.setStatusListener(step.liveMeetManager.expirationListener);
        Binder binder = step.liveMeetManager.meetSession.getBinder();
        boolean bHasOwner = false;
        List<MeetParticipant> participants = step.liveMeetManager.meetSession.getParticipants();
        if (participants != null) {
            for (MeetParticipant participant : participants) {
                // Each participant is cast to MeetRecording to read the owner flag. Null entries
                // are skipped and the scan stops at the first owner; for example, [guest, owner]
                // sets the flag on the second entry.
                if (participant != null && ((MeetRecording) participant).isOwner()) {
                    bHasOwner = true;
                    break;
                }
            }
        }
        // A null binder, a room that is not personal, or a personal room whose owner is present
        // all take the else branch. So WAITING is reported only when a personal room has no owner
        // yet.
        if (binder != null && binder.isPersonalRoom() && !bHasOwner) {
            Log.i("LiveMeetManager", "joinMeetWithAccount: completed, it is personal room.");
            if (step.listener != null) {
                step.listener.onHostStateChanged(LiveMeetManager.HostStatus.WAITING);
            }
        } else {
            step.liveMeetManager.joinChat();
            if (step.listener != null) {
                step.listener.onHostAvailable(step.liveMeetManager.meetSession.getSessionId());
            }
        }
    }

    @Override
    public void onFailed(MeetError meetError) {
        Log.e("LiveMeetManager", "joinSessionAsAnonymousForApp failed and error code is " + meetError.getCode() +
                ", error message is " + meetError.getMessage());
        LiveMeetManager.logFormatted("LiveMeetManager", "joinSessionAsAnonymousForApp() onFailed, error={}", meetError);
        // A session error is not passed to the listener here; the only visible effect is that the
        // progress indicator goes away.
        if (CurrentSession.isSessionError(step.sessionKey, meetError.getCode())) {
            ProgressHelper.hide();
        } else if (step.listener != null) {
            step.listener.onError(meetError.getCode(), meetError.getMessage());
        }
    }
}
