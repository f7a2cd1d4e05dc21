/*
 * Presenter behind the meet join screen. It polls whether the meet is still live and runs one of
 * three join flows, reporting results to the attached MeetView. attachView starts the polling loop
 * and cleanup stops it, so cleanup must run for the timer to end. Each view update is guarded by a
 * null check on viewer, so results arriving after cleanup are dropped. The meet passed to
 * initialize supplies the session key and host, and polling falls back to the session code set by
 * setSessionCode when that meet is null.
 */
package com.belrazo.binder.ui.meet.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

public class MeetPresenterImpl implements MeetPresenter {

    public final static String TAG = "MeetPresenterImpl";
    /**
     * Null before attachView and again after cleanup.
     */
    private MeetView viewer = null;
    /**
     * Set by initialize; for anonymous joins it may be null, and then polling uses sessionCode.
     */
    private UserBinder meet;

    private String sessionCode;
    /**
     * Each message fetches meet info by the meet's session key, or by sessionCode when no meet is
     * set. A result of 0 with a view attached reports the meet ended and stops polling. Anything
     * else, including errors, schedules the next fetch in 5000 ms while a view is attached.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            LiveMeetManager.getInstance().fetchMeetInfo(meet != null ? meet.getMeetSessionKey() : sessionCode, new com.belrazo.binder.model.interactor.Callback<Integer>() {

                @Override
                public void onCompleted(Integer entity) {

                    if (entity == 0 && viewer != null) {
                        viewer.onMeetEnded();
                        // Also drops any fetch already queued, so no further poll follows the end
                        // report.
                        handler.removeCallbacksAndMessages(null);
                    } else if (viewer != null) {
                        handler.sendEmptyMessageDelayed(0, 5000);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {

                    if (viewer != null) {
                        handler.sendEmptyMessageDelayed(0, 5000);
                    }
                }
            });
        }
    };


    private void hideProgress() {

        if (viewer != null) {
            viewer.hideProgress();
        }
    }

    private void showProgress() {

        if (viewer != null) {
            viewer.showProgress();
        }
    }

    @Override
    public void joinScheduledMeet(final boolean isMeetVideoOn) {
        // Refuses a second join while a meet is already in progress.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        Log.d(TAG, "joinMeet meetId" + meet.getMeetSessionKey());
        String meetId = meet.getMeetSessionKey();
        // An empty session key ends the call silently, before any progress is shown.
        if (TextUtils.isEmpty(meetId)) {
            return;
        }
        if (viewer != null) {
            viewer.showProgress();
        }

        LiveMeetManager.getInstance().joinMeetByMeetId(meetId, new LiveMeetManager.MeetStatusListener() {
            @Override
            public void onHostStateChanged(LiveMeetManager.HostStatus state) {
            }

            @Override
            public void onError(int errorCode, String extMsg) {
                if (viewer != null) {
                    viewer.hideProgress();
                    viewer.showJoinError(errorCode, extMsg);
                }
            }

            @Override
            public void onHostAvailable(String meet_id) {
                // Meet options are applied before the view is notified, whether or not a view is
                // still attached.
                LiveMeetManager.getInstance().updateMeetOptions(true, isMeetVideoOn);

                if (viewer != null) {
                    viewer.onJoinSucceeded(meet_id);
                    viewer.hideProgress();
                }
            }
        }, null);
    }

    @Override
    public void setSessionCode(String sessionCode) {

        this.sessionCode = sessionCode;
    }

    @Override
    public void joinAnonymousMeet(String email, String joiner, String pswd, String sesssion_key, final boolean isMeetVideoOn) {
        // The manager takes the session key first and the display name before the email, unlike
        // this method's own parameter order; both outcomes hide progress and report to the view.
        LiveMeetManager.getInstance().joinSessionAsAnonymousForApp(sesssion_key, joiner, email, pswd, new LiveMeetManager.MeetStatusListener() {
            @Override
            public void onHostStateChanged(LiveMeetManager.HostStatus hostStatus) {
            }

            @Override
            public void onError(int errorCode, String extMsg) {
                if (viewer != null) {
                    viewer.hideProgress();
                    viewer.showJoinError(errorCode, extMsg);
                }
            }

            @Override
            public void onHostAvailable(String meetId) {
                LiveMeetManager.getInstance().updateMeetOptions(true, isMeetVideoOn);
                if (viewer != null) {
                    viewer.onJoinSucceeded(meetId);
                    viewer.hideProgress();
                }
            }
        });
    }

    @Override
    public void cleanup() {

        viewer = null;
        // Clearing viewer first means an in-flight fetch result sees null and does not reschedule,
        // and removing messages drops any poll already queued.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void initialize(UserBinder meet) {
        this.meet = meet;
    }

    @Override
    public void joinAudioCall(final boolean isAVchatOn) {
        // A system phone call in progress blocks the join before any progress is shown.
        boolean phoneActive = CommonHelper.isPhoneCallActive(AppResources.getAppContext());
        if (phoneActive) {
            Log.w(TAG, "joinMeet: in system phone call, cannot start/join call");
            if (viewer != null) {
                viewer.showAlert(AppResources.getString(R.string.Unable_to_access_microphone));
            }
            return;
        }

        showProgress();

        final MeetImpl chat = new MeetImpl(meet);
        LiveMeetManager.getInstance().joinAudioCall(chat, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession session) {
                Log.i(TAG, "joinAudioCall: completed");
                // The session is stored in the shared holder before options are applied and the
                // view is notified.
                CallSessionHolder.getInstance().setSession(session);
                LiveMeetManager.getInstance().updateMeetOptions(true, isAVchatOn);

                hideProgress();

                Bundle bundle = new Bundle();
                // The meet host is passed to the launched screen under the "call_peer_user" key.
                bundle.putParcelable("call_peer_user", new UserImpl(meet.getMeetHost()));
                if (viewer != null) {
                    viewer.onMeetJoined(chat, bundle);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMessage);
                hideProgress();
                if (viewer != null) {
                    viewer.showJoinError(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void attachView(MeetView view) {

        viewer = view;
        // Starts polling at once; each result then reschedules or stops the loop as described on
        // handler.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void detachView() {


    }
}
