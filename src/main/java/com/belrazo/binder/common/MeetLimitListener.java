package com.belrazo.binder.common;

/**
 * Told when the org's plan limits a meet: invitees, schedule length, participants, recordings and
 * storage.
 */
public interface MeetLimitListener {
    void onScheduleWarning();

    void onInviteLimitReached(long total, long current);

    void onScheduleLimitReached(long maxDuration);

    void onUpgradeRequired();

    void onMeetLimitWarning(String meetId, long limit, long current);

    void onRecordingLimit(String meetId, long limit);

    void onParticipantLimitReached(String title, long max);

    void onParticipantWarning(String meetId, long max);

    void onStorageLimit(long limit);
}
