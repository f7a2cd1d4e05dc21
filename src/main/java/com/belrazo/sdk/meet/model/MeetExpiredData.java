package com.belrazo.sdk.meet.model;

/**
 * A meet about to expire: its limit and the time left, in minutes.
 */
public class MeetExpiredData {
    public final long limit;
    public final long remaining;

    public MeetExpiredData(long limit, long remaining) {
        this.limit = limit;
        this.remaining = remaining;
    }
}
