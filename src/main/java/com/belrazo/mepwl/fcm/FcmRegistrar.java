/*
 * Registers the device's Firebase token with the backend and manages meeting notifications for the
 * user. register fetches, saves and sends the token and installs two listeners on
 * NotificationManager2. One is a filter that picks out notifications older than a board's read
 * state. The other is a ring listener that holds back the delayed meeting notification while that
 * meeting rings. scheduleNormalMia and cancelNormalMia share pendingIntents, scheduledTasks and
 * delayHandler, all keyed by notification id, with the ring listener and MeetStatusMonitorTask.
 * unregister deletes the token and drops the ring listener.
 */
package com.belrazo.mepwl.fcm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.belrazo.binder.base.push.BaseRegistrar;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.notification.NotificationManager2;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FcmRegistrar extends BaseRegistrar {
    private static final String TAG = "FCM";

    private final NotificationManager2.NotificationFilter notificationListener = new NotificationManager2.NotificationFilter() {

        @Override
        public boolean isOlderThan(StatusBarNotification sbn, String sessionKey, long timestamp) {
            // Each tag parseTag returns has a non-null key, and a tag without a numeric timestamp
            // is never older. Example: tag "b7_1500" with key "b7" and timestamp 2000 gives true;
            // tag "b7" gives false.
            NotificationTag tag = NotificationTag.parseTag(sbn.getTag());
            Long tagTs = tag.timestamp;
            return tag.sessionKey.equals(sessionKey) && tagTs != null && tagTs < timestamp;
        }

        @Override
        public List<StatusBarNotification> getOutdatedNotifications(StatusBarNotification[] notifications) {
            if (notifications == null || notifications.length == 0) {
                return Collections.emptyList();
            }

            // Tags are parsed once up front, so the nested loop below looks them up per board
            // instead of re-parsing them.
            ArrayMap<StatusBarNotification, NotificationTag> tags = new ArrayMap<StatusBarNotification, NotificationTag>(notifications.length);
            for (StatusBarNotification notification : notifications) {
                tags.put(notification, NotificationTag.parseTag(notification.getTag()));
            }

            SessionManager sessionManager = SessionManager.getInstance();
            List<UserBinder> boards = sessionManager.getBinderManager().getBinders();
            GroupEntity org = sessionManager.getGroupManager().getOrganization();

            List<UserBinder> chats;
            // Conversation and service request boards are checked only when the organization
            // enables those features. Otherwise their notifications match no board here and are
            // kept.
            if (org.isAcdEnabled()) {
                chats = sessionManager.getConversationManager().getBinders();
            } else {
                chats = Collections.emptyList();
            }

            List<UserBinder> issues;
            if (org.isServiceRequestEnabled()) {
                issues = sessionManager.getServiceRequestManager().getBinders();
            } else {
                issues = Collections.emptyList();
            }

            List<UserBinder> allBoards = new ArrayList<>(boards.size() + chats.size() + issues.size());
            allBoards.addAll(boards);
            allBoards.addAll(chats);
            allBoards.addAll(issues);

            List<StatusBarNotification> result = new ArrayList<>(notifications.length);
            // For each board, a notification whose tag key equals the board id is outdated when
            // the board has no unread feeds, or when its tag timestamp is earlier than the board's
            // accessed time. Example: with 3 unread and an accessed time of 1000, "b1_900" is
            // removed while "b1_1200" and the untimed "b1" stay.
            for (UserBinder board : allBoards) {
                String boardId = board.getBoardId();

                Long accessedTime = null;
                Integer unreadFeedCount = null;
                for (StatusBarNotification notification : notifications) {
                    NotificationTag tag = tags.get(notification);
                    if (tag != null) {
                        if (boardId.equals(tag.sessionKey)) {
                            // The board's unread count and accessed time are fetched lazily, at
                            // most once per board, and only if some notification matches it.
                            if (unreadFeedCount == null) {
                                unreadFeedCount = board.getUnreadFeedCount();
                            }
                            if (unreadFeedCount == 0) {
                                result.add(notification);
                            } else {
                                if (tag.timestamp != null) {
                                    if (accessedTime == null) {
                                        accessedTime = board.getAccessedTime();
                                    }
                                    if (tag.timestamp < accessedTime) {
                                        result.add(notification);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }
    };

    private void updateDeviceToken(String userId, String token) {
        Log.d(TAG, "updateDeviceToken: accountId={}, hasSecret={}", userId, !TextUtils.isEmpty(token));
        String app_id = AppResources.getPackageName();
        // With a user id, the token is bound to that account through MepClientInternal; without
        // one it goes through MeetSdk. Both calls use the package name as app id and the same
        // notification action.
        if (!TextUtils.isEmpty(userId)) {
            MepClientInternal.registerDeviceToken(userId, token, app_id, "belrazo.intent.action.FCM_NOTIFICATION");
        } else {
            MeetSdk.registerDeviceToken(token, app_id, "belrazo.intent.action.FCM_NOTIFICATION");
        }
    }

    @Override
    public void register(String userId) {
        Log.d(TAG, "register: accountId={}", userId);
        String appId = AppResources.getPackageName();
        // With notifications enabled, the token is fetched asynchronously, and both listeners are
        // installed at once without waiting for it.
        if (CommonHelper.areNotificationsEnabled(AppResources.getAppContext(), appId)) {
            Log.d(TAG, "register: notification on");
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                // On failure only a log is written: no token is saved or sent, and nothing here
                // retries.
                if (!task.isSuccessful()) {
                    Log.i(TAG, "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                String secret = task.getResult().getToken();
                saveToken(secret);
                updateDeviceToken(userId, secret);
            });
            com.belrazo.binder.ui.notification.NotificationManager2.getInstance().addListener(notificationListener);
            com.belrazo.binder.ui.notification.NotificationManager2.getInstance().setMeetRingListener(meetStatusListener);
        } else {
            Log.w(TAG, "register: notification off!");
            // With notifications off, an empty token is sent instead of a real one, and no
            // listeners are installed.
            updateDeviceToken(userId, "");
        }
    }

    @Override
    public void unregister() {
        Log.d(TAG, "unregister: ");
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        // The instance id is deleted only if a token was saved. The deletion runs as a background
        // task, and token is cleared at once without waiting for it to finish.
        if (!TextUtils.isEmpty(token)) {
            new DeleteTokenTask().execute();
            token = null;
        }
        com.belrazo.binder.ui.notification.NotificationManager2.getInstance().setMeetRingListener(null);
        com.belrazo.binder.ui.notification.NotificationManager2.getInstance().clearAll();
    }

    /**
     * Parsed form of a notification tag "<sessionKey>_<timestamp>". timestamp is null when the tag
     * carries no usable number.
     */
    private static final class NotificationTag {
        final String sessionKey;
        final Long timestamp;

        private NotificationTag(String sessionKey, Long ts) {
            this.sessionKey = sessionKey;
            timestamp = ts;
        }

        /**
         * Empty input does not count as digits, so parseTag treats it as untimed.
         */
        private static boolean isDigitsOnly(final String input) {
            if (TextUtils.isEmpty(input)) return false;
            for (int i = 0, N = input.length(); i < N; i++) {
                if (!Character.isDigit(input.charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        static NotificationTag parseTag(String tag) {
            if (TextUtils.isEmpty(tag)) {
                return new NotificationTag("", null);
            }

            // split drops trailing empty strings, so "abc_" yields one segment and is untimed.
            // "a_b_1" yields three segments and is also untimed, with key "a".
            String[] segments = tag.split("_");
            if (segments.length != 2 || !isDigitsOnly(segments[1])) {
                return new NotificationTag(segments[0], null);
            }

            // Digits alone can still overflow a long. "k_99999999999999999999" throws
            // NumberFormatException here and ends up untimed with key "k".
            try {
                return new NotificationTag(segments[0], Long.valueOf(segments[1]));
            } catch (Exception e) {
                Log.d(TAG, "unexpected tag " + tag, e);
                return new NotificationTag(segments[0], null);
            }
        }

    }

    /**
     * deleteInstanceId is a blocking call, so it runs off the main thread. A failure is only
     * printed.
     */
    private static class DeleteTokenTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
                Log.d(TAG, "token deleted!");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private final class MessageHandler
            extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!(msg.obj instanceof Intent)) return;

            // If another message for the same id is still queued, this one is superseded, and the
            // intent stays pending for the later message.
            if (hasMessages(msg.what)) {
                Log.d(TAG, "has more what = {}", msg.what);
                return;
            }
            // Removed before showing, so a later cancelNormalMia for this id returns null and the
            // ring listener has nothing to hold back.
            pendingIntents.remove(msg.what);
            FCMService.showNormalMia(AppResources.getAppContext(), (Intent) msg.obj);
        }
    }

    /**
     * Intents waiting for their delayed show and the monitor tasks watching their meetings, both
     * keyed by notification id. delayHandler uses the same id as the message's what.
     */
    private final ArrayMap<Integer, Intent> pendingIntents = new ArrayMap<>();
    private final ArrayMap<Integer, MeetStatusMonitorTask> scheduledTasks = new ArrayMap<>();
    private final Handler delayHandler = new MessageHandler();

    /**
     * Undoes scheduleNormalMia for one id. It drops the queued message, cancels the monitor task
     * and returns the still-pending intent, or null if that id was never scheduled or has already
     * been shown.
     */
    Intent cancelNormalMia(int notificationId) {
        Log.d(TAG, "cancel Normal MIA [{}]", notificationId);
        delayHandler.removeMessages(notificationId);

        MeetStatusMonitorTask task = scheduledTasks.remove(notificationId);
        if (task != null) task.cancel(true);

        return pendingIntents.remove(notificationId);
    }

    void scheduleNormalMia(int notificationId, final Intent intent) {
        String userId = intent.getStringExtra("user_id");
        String sessionKey = intent.getStringExtra("session_key");
        Log.d(TAG, "scheduleNormalMIA: userId={}, sessionKey={}", userId, sessionKey);
        // The monitor task starts only when both extras are present. A task already registered for
        // the same id is replaced and cancelled.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(sessionKey)) {
            MeetStatusMonitorTask task = new MeetStatusMonitorTask(AppResources.getAppContext(), userId, sessionKey);
            task.execute(intent);
            MeetStatusMonitorTask previous = scheduledTasks.put(notificationId, task);
            if (previous != null) previous.cancel(true);
        }

        // Earlier messages for this id are removed, so only the newest intent is shown, 30 * 1000
        // ms = 30 seconds from now, unless it is cancelled first.
        delayHandler.removeMessages(notificationId);
        Message msg = delayHandler.obtainMessage(notificationId, intent);
        delayHandler.sendMessageDelayed(msg, 30*1000);
        pendingIntents.put(notificationId, intent);
        Log.d(TAG, "schedule Normal MIA [{}]", notificationId);
    }

    /**
     * Intent taken back from pendingIntents when a meeting starts ringing. It is held so it can be
     * shown if the ring ends without being handled.
     */
    private Intent ringIntent;
    private final NotificationManager2.MeetRingListener meetStatusListener = new NotificationManager2.MeetRingListener() {

        @Override
        public void onCancelMeet(String meetingId) {
            Log.d(TAG, "cancelMeet: sessionKey={}", meetingId);
            // Cancels both the delayed notification and any notification already shown for this
            // meeting.
            cancelNormalMia(FCMService.getNotificationId(meetingId));
            FCMService.cancelNotification(AppResources.getAppContext(), meetingId);
        }

        @Override
        public void onMeetRingHandled(String meetingId) {
            Log.d(TAG, "onMeetRingHandled: mRingIntent={}, sessionKey={}", ringIntent, meetingId);
            if (ringIntent == null) return;
            String sessionKey = ringIntent.getStringExtra("session_key");
            // Cleared only for the matching meeting, so onMeetRingEnded then shows nothing. Events
            // for other meetings leave it in place.
            if (meetingId.equals(sessionKey)) {
                ringIntent = null;
            }
        }

        @Override
        public void onMeetRingStarted(String meetingId) {
            FCMService.cancelNotification(AppResources.getAppContext(), meetingId);
            Log.d(TAG, "onMeetRingStarted: Meet[{}] ringing, remove MIA notification.", meetingId);
            int notificationId = FCMService.getNotificationId(meetingId);
            // Takes over the pending intent, replacing any earlier one. If none was pending,
            // ringIntent becomes null and the ring's end shows nothing.
            ringIntent = cancelNormalMia(notificationId);
        }

        @Override
        public void onMeetRingEnded(String meetingId) {
            Log.d(TAG, "onMeetRingEnded: mRingIntent={}, sessionKey={}", ringIntent, meetingId);
            if (ringIntent == null) return;

            String sessionKey = ringIntent.getStringExtra("session_key");
            // The held intent is shown immediately rather than delayed again, then released.
            if (meetingId.equals(sessionKey)) {
                FCMService.showNormalMia(AppResources.getAppContext(), ringIntent);
                ringIntent = null;
            }
        }
    };
}
