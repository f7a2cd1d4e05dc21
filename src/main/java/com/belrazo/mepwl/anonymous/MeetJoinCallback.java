/*
 * Receives the result of an anonymous meet join and routes it to the presenter's view. On success
 * it hides progress and finishes the screen. On failure it hides progress and chooses by error
 * code: an incorrect password marks the password field, code 4 shows the participant-limit dialog,
 * and any other code shows the generic join error.
 */
package com.belrazo.mepwl.anonymous;

import com.belrazo.mepsdk.MEPError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

class MeetJoinCallback implements ApiCallback<Void> {

    final AnonymousEnterNameDefaultPresenter presenter;

    MeetJoinCallback(AnonymousEnterNameDefaultPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCompleted(Void resp) {
        Log.d("AnonymousEnterNamePresenter", "onMeetJoined");
        // If the view was detached meanwhile, the result is dropped, including the progress
        // hiding.
        if (presenter.view != null) {
            presenter.view.hideProgress();
            presenter.view.finish();
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        if (presenter.view != null) {
            presenter.view.hideProgress();
            Log.w("AnonymousEnterNamePresenter", "onMeetJoinFailed(), errCode={}, errMsg={}", errCode, errMsg);
            if (errCode == MEPError.MEPIncorrectMeetPasswordError.getCode()) {
                presenter.view.showIncorrectPassword();
            } else if (errCode == 4) {
                presenter.view.showParticipantLimitReached();
            } else {
                presenter.view.showJoinError(errCode, errMsg);
            }

        }
    }
}
