package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.common.mvp.Presenter;

/**
 * Saves one of the user's own status or out-of-office templates.
 */
interface OooEditPresenter extends Presenter<ClosableView, Void> {
    void saveMessage(int status, String title, String description);
}
