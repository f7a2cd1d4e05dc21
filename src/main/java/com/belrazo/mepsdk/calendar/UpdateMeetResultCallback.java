/*
 * Last callback of the topic update: success does nothing and an error is only logged under the
 * presenter's tag, while the constructor ignores its argument.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class UpdateMeetResultCallback implements Callback<UserBinder> {
    UpdateMeetResultCallback(UpdateMeetCallback callback) {

    }

    @Override
    public void onCompleted(UserBinder binder) {

    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(CallNowPresenterImpl.TAG, "onError updateMeet: errorCode = {}, message = {}", errorCode, message);
    }
}
