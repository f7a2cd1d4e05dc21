/*
 * Adds error display and list refresh to the profile-level presence view.
 */
package com.belrazo.mepsdk.profile.presence;

public interface PresenceView extends com.belrazo.mepsdk.profile.PresenceView {
    void showError(int code);

    void refreshList();
}
