/*
 * Declares what a member screen does for its presenter. It toggles an empty state, shows,
 * refreshes or updates the member list and count, clears selection, and shows a menu anchored to a
 * view or a confirmation dialog with a click listener. It also switches admin and edit modes,
 * opens an add-member dialog, and shows a conversation together with a success flag.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;
import android.view.View;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface MemberInfoView extends BaseView {
    void hideEmptyState();

    void notifyMembersChanged();

    void showMemberCount(int count);

    void showEmptyState();

    void refreshList();

    void clearSelection();

    void showMenu(View anchor);

    void updateMemberList(List<Member> members, int size, List<Member> payload, int offset);

    void showConfirmDialog(int messageId, DialogInterface.OnClickListener listener);

    void setAdminVisible(boolean visible);

    void showConversation(UserBinder binder, boolean success);

    void setEditable(boolean editable);

    void showAddMemberDialog();

    void showMembers(List<Member> list, int size);
}
