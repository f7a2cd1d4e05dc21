/*
 * Gives a meeting link's view either the org of its domain or the meeting's binder, with progress
 * shown around each request. A meeting is queried directly for a logged-in user. Otherwise an
 * anonymous user token is fetched first and passed to the anonymous query. Both paths end in one
 * shared callback, so the view reacts the same whichever path ran. The `isDomainAccount` method
 * compares a link's domain with the app's base domain.
 */
package com.belrazo.mepwl.meet;

import android.text.TextUtils;

import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

/**
 * Loads the org of a meeting link's domain, then the meeting by its session code: as the signed-in
 * user, or anonymously when no one is signed in.
 */
public class DefaultJoinMeetPresenter extends BasePresenter<MeetJoinView, String> implements MeetJoinPresenter {
    private static final String TAG = "DefaultJoinMeetPresenter";

    @Override
    public void joinMeetDomain(String domain) {
        showProgress();
        SessionManager.getInstance().getGroupManager().retrieveGroupByDomain(domain, new Callback<GroupEntity>() {
            @Override
            public void onCompleted(GroupEntity group) {
                // Progress is hidden on every outcome, matching the `showProgress` call at the
                // start.
                hideProgress();
                // The view may have been detached while the request was running.
                if (view != null) {
                    view.onBinderLoaded(group);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "joinMeetDomain: errorCode={}, message={}", errorCode, message);
                hideProgress();
                if (view != null) {
                    // 3000: no network
                    if (errorCode == 3000) {
                        view.showNoInternetDialog();
                    } else {
                        view.showMeetingNotExist();
                    }
                }
            }
        });
    }

    /**
     * True for a domain other than the one the app is set up for.
     */
    @Override
    public boolean isDomainAccount(String domain) {
        // A null or empty domain gives false, and so does a case-only difference: "ACME.com"
        // against base "acme.com" gives false.
        return !TextUtils.isEmpty(domain) && !domain.equalsIgnoreCase(ChatClientDelegateImpl.getInstance().getBaseDomain());
    }

    @Override
    public void openMeetLink(String meetId, boolean isPrivateMeet) {
        showProgress();
        // One callback serves the logged-in and anonymous queries, so both end with the same
        // progress and error handling.
        final Callback<UserBinder> callback = new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                hideProgress();
                if (view == null) {
                    return;
                }
                // A completed query with no binder is treated as a meeting that does not exist.
                if (binder == null) {
                    view.showMeetingNotExist();
                } else {
                    view.handleMeetingBinder(binder, isPrivateMeet);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "openMeetLink: errorCode={}, message={}", errorCode, message);
                hideProgress();
                if (view == null) {
                    return;
                }
                // 403: the user is not invited to the private meeting
                if (errorCode == 403) {
                    view.showContactHostDialog();
                } else {
                    view.showMeetingNotExist();
                }
            }
        };
        if (MeetSdk.isLoggedIn()) {
            InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetId, callback);
            // The return keeps the anonymous path from also running for a logged-in user.
            return;
        }
        MyProfileInteractorImpl.getInstance().getAnonymousUser(new Callback<String>() {
            @Override
            public void onCompleted(String token) {
                // The anonymous token fetched just now goes with the meeting id.
                InteractorFactory.getInstance().makeUserBindersInteractor().queryMeetAnonymous(meetId, token, callback);
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failure to get the anonymous user takes the same path as a failed query:
                // progress is hidden, 403 asks to contact the host, and any other code says the
                // meeting does not exist.
                callback.onError(errorCode, message);
            }
        });
    }
}
