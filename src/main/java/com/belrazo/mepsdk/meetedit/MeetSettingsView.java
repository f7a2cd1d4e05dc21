/*
 * Screen driven by a meet settings presenter. It shows invitees, contacts, the meet's folder
 * binder and the meet details with an editable flag, shows a loading state, and reacts to closing
 * or to the meet being cancelled.
 */
package com.belrazo.mepsdk.meetedit;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface MeetSettingsView extends BaseView {
    void showInvitees(List<Member> invitees);

    void setEditable(boolean editable);

    void showFolder(Binder binder);

    void showMeetDetails(UserBinder meet, boolean editable);

    void showContacts(List<ContactInfo> contacts);

    void showLoading();

    void onClose();

    void onMeetCancelled(UserBinder meet);
}
