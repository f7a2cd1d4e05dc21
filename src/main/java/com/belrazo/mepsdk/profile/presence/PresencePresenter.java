/*
 * Presenter contract for the status list: selecting a status, building the combined list, and
 * deleting a stored status.
 */
package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.common.mvp.Presenter;

import java.util.List;

public interface PresencePresenter extends Presenter<PresenceView, Void> {
    void updateStatus(PresenceStatus presence);

    List<PresenceStatus> getStatuses();

    void deleteStatus(PresenceStatus presence);
}
