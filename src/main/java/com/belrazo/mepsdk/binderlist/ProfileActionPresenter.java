package com.belrazo.mepsdk.binderlist;

import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.mepsdk.profile.UserProfileContract;

/**
 * The chat and call actions of a user's profile screen.
 */
public class ProfileActionPresenter extends UserProfileContract.UserProfilePresenter {

    /**
     * A registered call listener takes the call over; otherwise the call starts here.
     */
    public void startCall() {
        if (!onCallClicked()) {
            startMeet();
        }
    }

    public boolean isCallInProgress() {
        return CallSessionHolder.getInstance().getActiveCall() != null;
    }
}
