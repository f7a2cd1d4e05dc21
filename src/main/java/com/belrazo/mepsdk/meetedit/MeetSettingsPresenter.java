/*
 * Contract for a presenter behind a meet settings screen, tied to a MeetSettingsView and a
 * UserBinder entity. It answers permission questions for the view, validates and saves a MeetInfo
 * together with invitee additions and removals, handles recurring edits through a change type, and
 * deletes the meet.
 */
package com.belrazo.mepsdk.meetedit;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;

import java.util.List;

public interface MeetSettingsPresenter extends Presenter<MeetSettingsView, UserBinder> {
    void onOptionSelected(int item);

    boolean isEditable();

    String getEditLabel();

    boolean isOrganizer();

    boolean isCreator();

    boolean hasRepeat();

    void addContacts(List<ContactInfo> contacts);

    boolean validateMeetInfo(MeetInfo meetInfo);

    void updateMeetInfo(MeetInfo meetInfo, List<ContactInfo> removedUsers, List<ContactInfo> removedGroups, List<Member> addedInvitees);

    void updateRepeatMeet(MeetInfo meetInfo, List<ContactInfo> removedUsers, List<ContactInfo> removedGroups, List<Member> addedInvitees, int changedType);

    void deleteMeet();

    void setMeet(UserBinder meet);

    boolean getMeetBinder();
}
