package com.belrazo.mepsdk.profile.inbox;

/**
 * Receives the total number of kept inbox entries on every presenter refresh.
 */
public interface CountListener {
    /**
     * Called when the number of entries changes.
     *
     * @param count - number of entries
     */
    void onCountChanged(int count);
}
