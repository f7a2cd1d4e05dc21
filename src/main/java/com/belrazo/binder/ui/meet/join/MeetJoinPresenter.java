/*
 * Drives joining a meeting: directly by meet ID, anonymously, or through a waiting room tied to a
 * Binder where the user waits for approval. A BinderInteractorImpl for the room delivers room-user
 * lists through subscribeRoomUsers and the RoomUserListener callbacks. The presenter keeps the
 * current user's entry in myself and reports approval once, or denial, to the view. attachView
 * registers with MeetEventBus so join and end events reach the @Subscribe methods, detachView
 * unregisters, and cleanup releases the interactor. Callbacks check view for null before using it.
 */
package com.belrazo.binder.ui.meet.join;

import com.belrazo.binder.common.PendingState;
import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.util.Log;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class MeetJoinPresenter implements JoinPresenter, BinderInteractorContract.RoomUserListener {

    private static final String TAG = "MeetJoinPresenter";
    /**
     * Package-private so RoomUsersCallback can read view and roomInteractor.
     */
    MeetJoinView view;
    BinderInteractorImpl roomInteractor;
    private MeetRecording myself;

    /**
     * Latches the first time the current user is seen approved, so onApproved fires at most once
     * per presenter even when later lists repeat the approved state.
     */
    private boolean approved = false;

    static String getTag() {
        return TAG;
    }

    @Override
    public void init(Binder binder) {
        // A null binder leaves roomInteractor unset, so attachView subscribes to nothing until
        // joinRoom creates one.
        if (binder != null) {
            roomInteractor = new BinderInteractorImpl(binder);
            roomInteractor.setRoomUserListener(this);
        }
    }

    @Override
    public void attachView(MeetJoinView view) {
        this.view = view;
        // Registers on every attach. detachView is the matching unregister.
        MeetEventBus.register(this);
        if (roomInteractor != null) {
            // The first snapshot sets myself, which onRoomUsersUpdated needs before it reacts.
            // Unlike onRoomUsersUpdated, this path reacts only to approval, never to denial.
            roomInteractor.subscribeRoomUsers(new Callback<List<MeetRecording>>() {
                @Override
                public void onCompleted(List<MeetRecording> list) {
                    Log.i(TAG, "subscribeRoomUsers==" + list);
                    if (list != null) {
                        for (MeetRecording user : list) {
                            if (user.isMyself()) {
                                myself = user;
                                if (myself.getPendingState() == PendingState.approved) {
                                    if(!approved) {
                                        if (MeetJoinPresenter.this.view != null) {
                                            MeetJoinPresenter.this.view.onApproved();
                                        }
                                        approved = true;
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError subscribeRoomUsers with: " +
                            "errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void joinByMeetId(String meetId) {
        if (view != null) {
            view.showProgress();
        }
        // Only onError and onHostAvailable affect the view. Host state changes are ignored.
        LiveMeetManager.getInstance().joinMeetByMeetId(meetId, new LiveMeetManager.MeetStatusListener() {
            @Override
            public void onError(int errCode, String errMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showError(errCode, errMsg);
                }
            }

            @Override
            public void onHostAvailable(String meetId) {
                if (view != null) {
                    view.hideProgress();
                    view.onMeetJoined();
                }
            }

            @Override
            public void onHostStateChanged(LiveMeetManager.HostStatus status) {

            }
        }, null);
    }

    @Override
    public void joinRoom(final String meetId, final Binder binder, final String userName) {
        if (view != null) {
            view.showProgress();
        }

        // Releases any interactor set up earlier and replaces it with one for this binder.
        // cleanup releases whichever one is current.
        if (roomInteractor != null) {
            roomInteractor.cleanup();
        }
        roomInteractor = new BinderInteractorImpl(binder);
        roomInteractor.setRoomUserListener(this);

        // RoomUsersCallback acts on the first list. Existing users lead to onRoomExists, and an
        // empty list leads to creating a room user named userName.
        roomInteractor.subscribeRoomUsers(new RoomUsersCallback(this, meetId, userName, binder));
    }

    @Override
    public void onRoomUsersRemoved(List<MeetRecording> list) {
        Log.i(TAG, "onRoomUsersDeleted==" + list);

        // When the current user's entry is removed, myself is cleared, so onRoomUsersUpdated
        // ignores updates and leaveMeetRoom does nothing until an entry for the current user
        // arrives again.
        if (list != null) {
            for (MeetRecording user : list) {
                if (user.isMyself()) {
                    myself = null;
                }
            }
        }
    }

    @Override
    public void checkJoin(final String meetId) {
        // Two steps: checkIsMeetRoom must succeed, then subscribeMeetRoom supplies the room.
        // onCheckJoinSuccess fires only for a non-null room that reports isMeetRoom. If the first
        // step fails the view gets onRoomExists, while a failed subscription is only logged.
        MyProfileInteractorImpl.getInstance().checkIsMeetRoom(meetId, new Callback<Binder>() {
            @Override
            public void onCompleted(Binder binder) {
                 MyProfileInteractorImpl.getInstance().subscribeMeetRoom(meetId, new Callback<Binder>() {
                    @Override
                    public void onCompleted(Binder room) {
                        if(room != null) {
                            if (view != null && room.isMeetRoom()) {
                                view.onCheckJoinSuccess(meetId, room);
                            }
                        }

                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG,
                                "onError checkJoin with: errorCode = {}, message = {}",
                                errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onRoomExists(meetId);
                }
            }
        });
    }

    @Override
    public void onRoomUsersUpdated(List<MeetRecording> list) {
        Log.i(TAG, "onRoomUsersUpdated==" + list);
        // Updates are ignored until myself has been set by the initial subscription or
        // onRoomUsersAdded. Denial is not latched like approval, so each update that still shows
        // denied calls onPermissionDenied again.
        if (list != null && myself != null) {
            for (MeetRecording user : list) {
                if (user.isMyself()) {
                    myself = user;
                    if (myself.getPendingState() == PendingState.approved) {
                        if(!approved) {
                            if (view != null) {
                                view.onApproved();
                            }
                            approved = true;
                        }
                    } else if (myself.getPendingState() == PendingState.denied) {
                        if (view != null) {
                            view.onPermissionDenied();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void detachView() {
        // Only event delivery stops. The view reference is kept, so interactor callbacks arriving
        // later still reach it.
        MeetEventBus.unregister(this);
    }

    @Override
    public void cleanup() {
        if (roomInteractor != null) {
            roomInteractor.cleanup();
            roomInteractor = null;
        }

    }

    @Override
    public void leaveMeetRoom() {
        // Does nothing until the current user's room entry is known and an interactor exists. The
        // outcome is only logged.
        if (myself != null && roomInteractor != null) {
            roomInteractor.leaveWaitingRoom(myself, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "leaveMeetRoom");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError subscribeRoomUsers with: errorCode = {}, message = {}",
                            errorCode, message);
                }
            });
        }
    }

    @Override
    public void onRoomUsersAdded(List<MeetRecording> list) {
        Log.i(TAG, "onRoomUsersCreated==" + list);
        if (list != null) {
            for (MeetRecording roomUser : list) {
                if (roomUser.isMyself()) {
                    // Stores the entry without looking at its pending state. Approval is acted on
                    // only when the initial subscription or a later update reports it.
                    myself = roomUser;
                }
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.VideoStatusEvent event) {
        // Only type 1025 events are handled. The payload is cast to MeetRecording, and once it
        // reports joined, the pending join is cancelled before the view is told.
        if (event.getType() == 1025) {
            MeetRecording user = (MeetRecording) event.payload;
            if (user != null && user.isJoined()) {
                LiveMeetManager.getInstance().cancelPendingJoin();
                if (view != null) {
                    view.onMeetJoined();
                }
            }
        }
    }

    @Override
    public void joinAnonymously(String userName, String meetId) {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().joinSessionAnonymous(meetId, userName, new LiveMeetManager.MeetStatusListener() {
            @Override
            public void onError(int errCode, String errMsg) {
                if (view != null) {
                    view.hideProgress();
                    Log.w(TAG, "onMeetJoinFailed(), errCode={}, errMsg={}", errCode, errMsg);
                    // Error codes 413 and 130 show their specific error, and any other code gets
                    // the generic onJoinFailed.
                    if (errCode == 413 || errCode == 130) {
                        view.showError(errCode, errMsg);
                    } else {
                        view.onJoinFailed();
                    }
                }
            }

            @Override
            public void onHostAvailable(String meetId) {
                Log.i(TAG, "onMeetJoined(), meetId={}", meetId);
                if (view != null) {
                    view.hideProgress();
                    view.onMeetJoined();
                }
            }

            @Override
            public void onHostStateChanged(LiveMeetManager.HostStatus status) {

            }
        });
    }


    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // Events of type 200 end the meeting on the view. Other ActionEvent types are ignored.
        if (event.getType() == 200) {
            if (view != null) {
                view.onMeetEnded();
            }
        }
    }
}
