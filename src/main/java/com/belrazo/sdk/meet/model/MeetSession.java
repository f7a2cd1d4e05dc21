package com.belrazo.sdk.meet.model;

/**
 * A meet session an app using the SDK follows.
 */
public interface MeetSession {
}
