/*
 * Declares the single callback that receives an updated invite count.
 */
package com.belrazo.mepsdk.profile.pendinginvites;

public interface PendingInvitesCallback {
    public void onCountChanged(int count);
}
