/*
 * Drives the ring screen from meet and binder events. initialize stores the ringing binder and
 * subscribes to its meet room session and to the user binder list, with this presenter as listener
 * for both. attachView sets the brand name and schedules an auto-dismiss after 30 seconds.
 * checkAndJoinMeet picks one of three paths. When the binder's session is available it subscribes
 * the meet room, then either opens the join fragment at once or checks the room users, joining
 * when the list is non-empty and otherwise creating a room user and opening with the session code.
 * In every other case it joins through LiveMeetManager. detachView and cleanup release the view,
 * the subscriptions and the pending timer.
 */
package com.belrazo.binder.ui.meet.ring;

import android.os.Handler;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderLookup;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.RoomInteractor;
import com.belrazo.binder.model.interactor.RoomInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.util.MepUiUtil;
import com.belrazo.util.Log;

import java.util.List;

public class MeetRingPresenterImpl implements MeetRingPresenter, RoomInteractor.Listener, BinderLookup.Listener {
    final static String TAG = "MeetRingPresenterImpl";
    /**
     * Set by attachView and cleared by detachView; every callback checks it for null before use.
     */
    MeetRingView view;
    private UserBinder binder;
    private RoomInteractor roomInteractor;
    private BinderLookup meetInteractor;
    private Handler handler = new Handler();
    /**
     * Kept so cleanup can remove exactly this pending dismiss.
     */
    private Runnable dismissRunnable = null;
    /**
     * Created only on the subscribeAndJoin path, so cleanup finds it null otherwise.
     */
    BinderInteractorImpl roomUserInteractor;

    /**
     * Joins the scheduled meet for the stored binder; when the host is available the view is told
     * the meet was joined, host state changes are ignored and errors are only logged.
     */
    final void joinMeet() {
        LiveMeetManager.getInstance().joinScheduledMeet(binder, new LiveMeetManager.MeetStatusListener() {
            @Override
            public void onHostAvailable(String meetId) {
                Log.i(TAG, "onMeetJoined: meetId={}", meetId);
                if (view != null) {
                    view.onMeetJoined();
                }
            }

            @Override
            public void onHostStateChanged(LiveMeetManager.HostStatus status) {

            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "onMeetJoinFailed: errCode={}, errMsg={}", errCode, errMsg);
            }
        });
    }

    /**
     * The room-user list is handled by RoomUsersSubscribeCallback, which decides between joining
     * and creating a room user.
     */
    private void subscribeAndJoin(Binder binder, String meetId) {
        roomUserInteractor = new BinderInteractorImpl(binder);
        roomUserInteractor.subscribeRoomUsers(new RoomUsersSubscribeCallback(binder, meetId));
    }

    /**
     * The brand name comes from the current session's org; the timer of 30 * 1000 = 30000 ms
     * dismisses the view if it is still attached then.
     */
    @Override
    public void attachView(MeetRingView view) {
        this.view = view;
        view.setBrandName(SessionManager.getInstance().getSession().getOrg().getOrgBrandName());
        handler.postDelayed(dismissRunnable = new Runnable() {
            @Override
            public void run() {
                if (MeetRingPresenterImpl.this.view != null) {
                    MeetRingPresenterImpl.this.view.dismiss();
                }
            }
        }, 30 * 1000);

    }

    /**
     * Must run before checkAndJoinMeet and dismissRing, which read the stored binder; the room
     * subscription is keyed by the binder's meet session key.
     */
    @Override
    public void initialize(UserBinder binder) {
        this.binder = binder;
        roomInteractor = new RoomInteractorImpl();
        roomInteractor.setSession(binder.getMeetSessionKey(), this);
        roomInteractor.subscribe();
        meetInteractor = new UserBindersInteractorImpl();
        meetInteractor.setListener(this);
        meetInteractor.subscribeBinders(false, null);
    }

    @Override
    public void onBindersAdded(List<UserBinder> userBinderList) {

    }

    /**
     * Dismisses the view when the deleted list contains the ringing binder by equals, stopping at
     * the first match; a null list is ignored.
     */
    @Override
    public void onBindersDeleted(List<UserBinder> userBinderList) {
        if (userBinderList != null) {
            for (UserBinder binder : userBinderList) {
                Log.i(TAG, "onUserBindersDeleted: binder={}, mMeetBinder={}", binder, this.binder);
                if (view != null && binder != null && binder.equals(this.binder)) {
                    view.dismiss();
                    break;
                }
            }
        }
    }

    @Override
    public void onBindersUpdated(List<UserBinder> userBinderList) {

    }

    @Override
    public void onUserJoined() {
        Log.d(TAG, "onUserJoined: ");
        if (view != null) {
            view.onUserJoined();
        }
    }

    @Override
    public void onUserNotJoin() {
        Log.i(TAG, "onUserNotJoin()");
    }

    @Override
    public void checkAndJoinMeet(final String meetId) {
        // A null binder, or one without an available session, falls through to joinMeet.
        UserBinder binder = this.binder;
        if (binder != null && binder.getInnerBoard().isSessionAvailable()) {
            // The room subscription is dropped before the meet room is subscribed.
            roomInteractor.unsubscribe();
            MyProfileInteractorImpl.getInstance().subscribeMeetRoom(meetId, new Callback<Binder>() {
                @Override
                public void onCompleted(final Binder binder) {
                    if (binder != null) {
                        // A meet already in progress opens the join fragment directly; otherwise
                        // the room users decide how to join, and a null binder result does
                        // nothing.
                        if (binder.isMeetInProgress()) {
                            if (view != null) {
                                view.openMeetFragment(binder);
                            }
                        } else {
                            subscribeAndJoin(binder, meetId);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError checkJoin with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            joinMeet();
        }
    }

    @Override
    public void onMeetEnded() {
        Log.i(TAG, "onMeetEnded()");
        if (view != null) {
            view.onMeetEnded();
        }
    }

    /**
     * Answers from MepUiUtil.isTimeoutEnabled(), without looking at the stored binder.
     */
    @Override
    public boolean isMeetActive() {
        return MepUiUtil.isTimeoutEnabled();
    }

    /**
     * For a UC meet the binder is declined in the background with results only logged; the view is
     * dismissed at once when finishActivity is true, without waiting for the decline.
     */
    @Override
    public void dismissRing(boolean finishActivity) {
        Log.d(TAG, "dismiss: closeImmediately={}", finishActivity);
        final UserBinder binder = this.binder;
        if (binder != null && binder.isUCMeet()) {
            Log.d(TAG, "dismiss: 1 on 1 call");
            UserBindersInteractorImpl interactor = new UserBindersInteractorImpl();
            interactor.declineBinder(binder, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "declineBinder: completed");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "declineBinder: errorCode={}, message={}", errorCode, message);
                }
            });
        }
        if (view != null && finishActivity) {
            view.dismiss();
        }
    }

    @Override
    public void detachView() {
        view = null;
        // Removing all callbacks and messages also drops the pending auto-dismiss.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Each resource is released and nulled, so a second call finds everything null and does
     * nothing.
     */
    @Override
    public void cleanup() {
        if (roomInteractor != null) {
            roomInteractor.unsubscribe();
            roomInteractor = null;
        }
        if (meetInteractor != null) {
            meetInteractor.cleanup();
            meetInteractor = null;
        }
        if (handler != null) {
            handler.removeCallbacks(dismissRunnable);
            handler = null;
            dismissRunnable = null;
        }
        if (roomUserInteractor != null) {
            roomUserInteractor.cleanup();
            roomUserInteractor = null;
        }
    }

    /**
     * Read from the org of the current session, not from the stored binder.
     */
    @Override
    public boolean isInMeetCall() {
        return SessionManager.getInstance().getSession().getOrg().isMeetInCall();
    }

    @Override
    public void onRingDismissed() {
        if (view != null) {
            view.dismiss();
        }
    }

    /**
     * Carries the binder and meet id so the nested callback can open the join fragment with them.
     */
    class RoomUsersSubscribeCallback implements Callback<List<MeetRecording>> {
        final String meetId;
        final Binder binder;

        RoomUsersSubscribeCallback(Binder binder, String meetId) {
            this.binder = binder;
            this.meetId = meetId;
        }

        /**
         * On success opens the join fragment using the meet id as the session code; errors are
         * only logged.
         */
        class CreateRoomUserCallback implements Callback<Void> {

            CreateRoomUserCallback() {
            }

            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.openMeetFragmentWithSession(binder, meetId);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError createRoomUser with: errorCode = {}, message = {}", errorCode, message);
            }
        }

        @Override
        public void onCompleted(List<MeetRecording> result) {
            // A non-empty list joins the meet; a null or empty list creates a room user first.
            if (result != null && result.size() > 0)
                joinMeet();
            else
                roomUserInteractor.createRoomUser(null, new CreateRoomUserCallback());
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e(TAG, "onError subscribeRoomUsers with: errorCode = {}, message = {}", errorCode, message);
        }
    }
}
