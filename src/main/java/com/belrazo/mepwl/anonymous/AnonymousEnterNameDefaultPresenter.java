/*
 * Presenter for the anonymous join screen, driving two flows for the view held by BasePresenter.
 * queryMeet waits on a ConnectionHelper, fetches the anonymous user, uses that response with the
 * session code to look up the meet, and pushes the result to the view through setMeet.
 * joinAnonymously shows progress, refreshes the group, and then joins through MeetSdk whether or
 * not the refresh succeeded. MeetJoinCallback reports the join outcome back to the view, and
 * destroy cancels a pending connection wait.
 */
package com.belrazo.mepwl.anonymous;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.avatar.ConnectionHelper;
import com.belrazo.mepsdk.domain.ResultHandler;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class AnonymousEnterNameDefaultPresenter extends BasePresenter<AnonymousEnterNameView, Binder> implements AnonymousEnterNamePresenter {
    /**
     * Held so that destroy can cancel the connection wait started by the latest queryMeet call.
     */
    private ConnectionHelper meetQuery;

    @Override
    public void attachView(AnonymousEnterNameView view) {
        super.attachView(view);
    }

    @Override
    public void queryMeet(String sessionCode) {
        // Query the meet with sessionKey.
        if (TextUtils.isEmpty(sessionCode))
            return;

        meetQuery = new ConnectionHelper(new ConnectionHelper.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean success) {
                if (!success) {
                    Log.e("AnonymousEnterNamePresenter", "queryMeetById failed.");
                }
            }

            @Override
            public void onConnectionStarted() {

            }

            @Override
            public void onConnectionCancelled() {

            }
        }, 10);
        // The sessionKey given to onResult is not used; the sessionCode passed to queryMeet is
        // what gets queried.
        meetQuery.waitForConnection(new ResultHandler<String, Void>(null) {
                    @Override
                    public void onResult(String sessionKey) {
                        // get the anonymous user first
                        MyProfileInteractorImpl.getInstance().getAnonymousUser(new Callback<String>() {
                            @Override
                            public void onCompleted(String response) {
                                // The response from getAnonymousUser is passed straight through as
                                // the second argument of queryMeetAnonymous.
                                InteractorFactory.getInstance().makeUserBindersInteractor().queryMeetAnonymous(sessionCode, response, new Callback<UserBinder>() {
                                    @Override
                                    public void onCompleted(UserBinder binder) {
                                        // got the meet
                                        if (view != null) {
                                            // The view may have been detached while the nested
                                            // calls ran, hence the null check.
                                            view.setMeet(binder);
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String msg) {
                                        // Failures in either lookup are only logged, so the view
                                        // shows no error and keeps its earlier meet.
                                        Log.e("AnonymousEnterNamePresenter", "queryMeetAnonymous(), errorCode={}, msg={}", errorCode, msg);
                                    }
                                });
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                Log.e("AnonymousEnterNamePresenter", "getAnonymousUser(), errorCode={}, msg={}", errorCode, msg);
                            }
                        });
                    }
                }, null
        );
    }

    @Override
    public void destroy() {
        super.destroy();
        // cancel stops a wait still in progress, and clearing the field makes a second destroy do
        // nothing.
        if (meetQuery != null) {
            meetQuery.cancel();
            meetQuery = null;
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    @Override
    public void joinAnonymously(String email, String userName, String password, String sessionCode) {
        if (view != null) {
            view.showProgress();
        }

        // The join steps are wrapped so that both outcomes of the group refresh can run them;
        // updateMeetOptions is applied before every anonymous join.
        Runnable runnable = () -> {
            Log.d("AnonymousEnterNamePresenter", "joinMeet, email={}, userName={}, sessionCode={}", email, userName, sessionCode);
            LiveMeetManager.getInstance().updateMeetOptions(true,
                    false);
            // MeetJoinCallback receives this presenter and reads its view field to hide progress
            // and report the result.
            MeetSdk.joinMeetAnonymously(sessionCode, userName, email,
                    password, new
                            MeetJoinCallback(this));
        };

        SessionManager.getInstance().getGroupManager().refreshGroup(new Callback<GroupEntity>() {
            @Override
            public void onCompleted(GroupEntity groupEntity) {
                runnable.run();
            }

            // A failed refresh does not block the join, which proceeds exactly as it would on
            // success.
            @Override
            public void onError(int errorCode, String message) {
                runnable.run();
            }
        });

    }

    /**
     * Does nothing; the fragment calls it with null.
     */
    @Override
    public void initialize(Binder binder) {

    }
}
