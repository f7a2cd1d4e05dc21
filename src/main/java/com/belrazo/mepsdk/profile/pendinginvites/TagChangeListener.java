package com.belrazo.mepsdk.profile.pendinginvites;

/**
 * Hears the number of pending invites change.
 */
public interface TagChangeListener {
    void onStatusChanged(int count);
}
