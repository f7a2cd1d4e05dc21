/*
 * Callbacks the meet detail presenter uses to drive its screen: member and record lists with an
 * editable flag, the owner, file-copy progress and errors, member operation results, dial-in
 * search results, and meet change signals.
 */
package com.belrazo.mepsdk.meetedit;

import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.MeetDialInNumber;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.flow.BaseFlowView;

import java.util.List;

public interface MeetDetailView extends BaseFlowView {
    void showMemberList(List<Member> members);

    void showBinderMembers(List<Attachment2> attachments, boolean editable);

    void setOwner(Member owner);

    void onMeetChanged();

    void resetContent();

    void showSearchResults(List<MeetDialInNumber> items);

    void showFileProgress();

    void onMemberOperationFailed();

    void showFileError(int errorCode, String errorMessage);

    void onFilesCopied();

    void onMemberRemoved(String memberId);

    void onEditMeetClick();
}
