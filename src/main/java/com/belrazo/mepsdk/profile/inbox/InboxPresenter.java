/*
 * Inbox presenter contract for InboxView and CountListener, plus accepting one entry.
 */
package com.belrazo.mepsdk.profile.inbox;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserRelation;

public interface InboxPresenter extends Presenter<InboxView, CountListener> {
    void acceptEntry(UserRelation entry);
}
