/*
 * Process-wide singleton that starts ring screens and remembers the last ring call. Each time it
 * stores a call, it copies that call's session key into NotificationManager2. Both start methods
 * return early, with only a log, when ringing is disabled in MeetOptions or the meet is unusable.
 * startRingWithOptions also refuses meets the user owns, and startRingForUser also needs a known
 * contact.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.config.MeetOptions;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.TeamInteractor;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.notification.NotificationManager2;
import com.belrazo.util.Log;

public class RingCallManager {

    private static final String TAG = "RingCallManager";

    /**
     * Chosen from isUCMeet when a ring screen is started.
     */
    public static enum RingCallType {
        NORMAL,
        UC
    }

    /**
     * Volatile together with the double-checked lock below, so at most one instance is created and
     * other threads see it fully built.
     */
    private static volatile RingCallManager instance;

    /**
     * Volatile so a value set from one thread is seen by readers on others.
     */
    private volatile BaseEntity lastRingCall;

    public static
    RingCallManager getInstance() {
        if (instance == null) {
            synchronized (RingCallManager.class) {
                if (instance == null) {
                    instance = new RingCallManager();
                }
            }
        }
        return instance;
    }

    private RingCallManager() {
    }

    public BaseEntity getLastRingCall() {
        return lastRingCall;
    }

    /**
     * A UserBinder sets its meet session key and a BinderItem its session key as the current
     * session; null, as passed from the ring activity's onDestroy, or any other type clears it.
     */
    public void setLastRingCall(BaseEntity meet) {
        Log.i(TAG, "setLastRingCall: meet={}", meet);
        this.lastRingCall = meet;
        //set the meet current session of the app
        if (meet instanceof UserBinder) {
            NotificationManager2.getInstance().setCurrentSession(((UserBinder) meet).getMeetSessionKey());
        } else if (meet instanceof BinderItem) {
            NotificationManager2.getInstance().setCurrentSession(((BinderItem) meet).getSessionKey());
        } else {
            NotificationManager2.getInstance().setCurrentSession(null);
        }
    }

    /**
     * The userId is resolved through TeamInteractor and the contact's own user id is passed on; an
     * unknown contact only logs, so no ring starts.
     */
    public void startRingForUser(BinderItem binder, String userId, boolean autoAccept, boolean isFromNormalMIA) {
        Log.d(TAG, "startRing: userId={}, autoAccept={}, isFromNormalMIA={}", userId, autoAccept, isFromNormalMIA);

        if (!MeetOptions.getInstance().getConfig().ringEnabled) {
            Log.w(TAG, "startRing: ring call is disabled!");
            return;
        }
        if (binder == null) {
            Log.w(TAG, "startRing: invalid meet object");
            return;
        }
        UserEntity2 account = new TeamInteractor().getContactById(userId);
        if (account != null) {
            ActivityRegistry.startRingActivity(AppResources.getAppContext(), binder, null,
                    account.getUserId(), binder.isUCMeet() ?
                            RingCallType.UC : RingCallType.NORMAL, autoAccept, isFromNormalMIA);
        } else {
            Log.w(TAG, "startRing: invalid account!");
        }
    }

    /**
     * Rings with no recipient and without auto-accept.
     */
    public void startRing(UserBinder meet) {
        startRingWithOptions(meet, null, false);
    }

    /**
     * Null or non-meet binders and meets where the user is owner are rejected with a log before
     * the ring screen starts.
     */
    public void startRingWithOptions(UserBinder meet, String recipientId, boolean autoAccept) {
        if (!MeetOptions.getInstance().getConfig().ringEnabled) {
            Log.w(TAG, "startRing: ring call is disabled!");
            return;
        }
        if (meet == null || !meet.isMeet()) {
            Log.w(TAG, "startRing: not a meet");
            return;
        }
        if (meet.isOwner()) {
            Log.w(TAG, "startRing: you are meet host");
            return;
        }
        ActivityRegistry.startRingScreen(AppResources.getAppContext(), meet, recipientId,
                meet.isUCMeet() ?
                        RingCallType.UC : RingCallType.NORMAL, autoAccept);
    }
}
