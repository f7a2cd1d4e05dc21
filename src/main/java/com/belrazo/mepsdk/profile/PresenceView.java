/*
 * View callback that renders a presence record the presenter has chosen to show.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.interactor.PresenceInteractor;

public interface PresenceView extends BaseView {

    void showPresence(PresenceInteractor.PresenceInfo info);
}
