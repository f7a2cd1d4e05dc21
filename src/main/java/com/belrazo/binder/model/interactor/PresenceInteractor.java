package com.belrazo.binder.model.interactor;

import java.util.Collection;
import java.util.List;

/**
 * Users' presence: available, busy or out of office.
 */
public interface PresenceInteractor {

    /**
     * The message a user leaves while out of office.
     */
    final class OutOfOfficeMessage {
        public final String message;

        private OutOfOfficeMessage(String message) {
            this.message = message;
        }

        public static OutOfOfficeMessage parse(String message) {
            return new OutOfOfficeMessage(message);
        }
    }

    /**
     * One user's presence: its status, the period of an out-of-office status and its message.
     */
    final class PresenceInfo {
        public final String userId;
        public final int status;
        public final long fromTime;
        public final long toTime;
        public final String message;
        public final boolean hasCustomMessage;
        public final long lastSeen;
        public final boolean lastSeenBased;
        public final long updatedTime;
        /**
         * The user may change the status while in a meeting (status 200).
         */
        public boolean allowedInMeeting;

        public PresenceInfo(String userId, int status, long fromTime, long toTime, String message,
                            boolean hasCustomMessage, long lastSeen, boolean lastSeenBased, long updatedTime) {
            this.userId = userId;
            this.status = status;
            this.fromTime = fromTime;
            this.toTime = toTime;
            this.message = message;
            this.hasCustomMessage = hasCustomMessage;
            this.lastSeen = lastSeen;
            this.lastSeenBased = lastSeenBased;
            this.updatedTime = updatedTime;
        }

        /**
         * The user set an out-of-office period.
         */
        public boolean isOutOfOffice() {
            return fromTime != 0 || toTime != 0;
        }

        /**
         * No presence is reported for the user.
         */
        public boolean isDisabled() {
            return status == 0;
        }

        @Override
        public String toString() {
            return "PresenceInfo{userId=" + userId + ", status=" + status + ", message=" + message + '}';
        }
    }

    /**
     * Hears presence changes of the users of the org.
     */
    interface StatusListener {
        void onPresenceUpdated(List<PresenceInfo> presenceInfos);
    }

    void addStatusListener(StatusListener listener);

    void removeStatusListener(StatusListener listener);

    void queryPresences(Collection<String> userIds, Callback<List<PresenceInfo>> callback);

    /**
     * Sets the out-of-office period of the current user, with the status it shows then; a status
     * of -1 clears it.
     */
    void updatePresence(long startTime, long endTime, int status, String message, Callback<Void> callback);

    void setPresence(int status, String title, String description, Callback<Void> callback);

    void cleanup();
}
