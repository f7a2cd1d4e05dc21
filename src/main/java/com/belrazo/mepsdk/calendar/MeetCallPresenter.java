/*
 * Connects a CallNowPresenterImpl to an Activity so a call or meet can be started from the
 * calendar. The constructor builds the presenter and attaches itself as its view, and startCall
 * hands over the title, binder id, call data and contacts. The presenter then calls back here to
 * show or hide progress dialogs on the activity, to open the meet screen once joined, or to launch
 * a call screen with the peer. Contact and presence callbacks are ignored.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.call.data.CallData;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.UserImpl;

import java.util.List;

public class MeetCallPresenter implements CallNowView {
    private CallNowPresenter presenter;
    private String title;
    private CallData callData;
    private Activity activity;
    private List<ContactInfo> contacts;

    /**
     * A null title falls back to the formatted _Meet string with the current user's name. The
     * presenter is initialized with null and gets this object as its view before any call starts.
     */
    public MeetCallPresenter(Activity activity, String title, CallData callData, List<ContactInfo> contacts) {
        this.activity = activity;
        this.title = title != null ? title : AppResources.getFormattedString(R.string._Meet,
                MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
        this.callData = callData;
        this.contacts = contacts;
        this.presenter = new CallNowPresenterImpl();
        this.presenter.initialize(null);
        this.presenter.attachView(this);
    }

    /**
     * Nothing happens unless both activity and permissionHelper are non-null; the title is always
     * null here, so the default title is used.
     */
    public static void start(Activity activity, PermissionHelper permissionHelper, CallData callData, List<ContactInfo> contacts) {
        if (activity != null && permissionHelper != null) {
            new MeetCallPresenter(activity, null, callData, contacts).startCall();
        }
    }

    public void startCall() {
        // callData must be non-null, since its binderId is read directly here and its other fields
        // are read again in onMeetJoined.
        presenter.startCall(title, callData.binderId, callData, contacts);
    }

    @Override
    public void onMeetJoined() {
        // The meet options are updated with this call's session key and call type before the meet
        // screen is opened through the app context.
        LiveMeetManager.getInstance().updateMeetOptions(callData.sessionKey, callData.callType);
        ActivityRegistry.openMeet(AppResources.getAppContext(), null);
    }

    @Override
    public void onCallStarted(UserEntity2 peer) {
        Bundle args = new Bundle();
        // The peer is wrapped in a UserImpl under the key call_peer_user, and the launch uses the
        // application context rather than the activity.
        args.putParcelable("call_peer_user", new UserImpl(peer));
        ActivityRegistry.launch(this.activity.getApplicationContext(), null, args);
    }

    @Override
    public void showConnecting() {
        ProgressHelper.show(activity, AppResources.getString(R.string.Connecting), false);
    }

    @Override
    public void showStarting() {
        ProgressHelper.show(activity, AppResources.getString(R.string.Starting), false);
    }

    @Override
    public void hideProgress() {
        ProgressHelper.hide();
    }

    @Override
    public void onClose() {
        // Releases the progress helper for this activity, whereas hideProgress only hides the
        // current dialog.
        ProgressHelper.release(activity);
    }

    @Override
    public void addContacts(List<ContactInfo> contacts) {
        //ignore
    }

    @Override
    public void onPresenceUpdated(List<ContactInfo> contacts) {
    }

    public void showError(String error) {
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgress() {
        ProgressHelper.show(activity);
    }
}
