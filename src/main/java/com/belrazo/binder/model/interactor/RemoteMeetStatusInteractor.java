package com.belrazo.binder.model.interactor;

import com.belrazo.binder.ui.meet.LiveMeetManager;

/**
 * A meeting of another signed-in org (domain): only the live meeting here can be seen.
 */
public class RemoteMeetStatusInteractor extends LocalMeetStatusInteractor {
    public RemoteMeetStatusInteractor(String domain) {
    }

    @Override
    public void start() {
        report(meetId.equals(LiveMeetManager.getInstance().getMeetId()), false);
    }
}
