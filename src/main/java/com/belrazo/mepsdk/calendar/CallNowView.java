/*
 * Callbacks the presenter and the meet callbacks use to drive the call-now screen: progress,
 * contacts and their presence, opening a meet or call, and closing.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface CallNowView extends BaseView {
    void onMeetJoined();

    void addContacts(List<ContactInfo> contacts);

    void onCallStarted(UserEntity2 user);

    void showConnecting();

    void showStarting();

    void onClose();

    void onPresenceUpdated(List<ContactInfo> contacts);

}
