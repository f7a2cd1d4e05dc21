/*
 * Declares the presenter for a conversation member screen, bound to a MemberInfoView and
 * initialized with a UserBinder. It combines list-level actions such as refresh, member count,
 * visibility, dialog dismissal and avatar or menu clicks with per-member state queries like owner,
 * admin, muted, blocked, joined, deactivated and self. It also declares setters that take a
 * Member.
 */
package com.belrazo.mepsdk.chat;

import android.view.View;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;

public interface MemberInfoPresenter extends Presenter<MemberInfoView, UserBinder> {
    void onAvatarClicked(View view);

    void dismissDialog();

    boolean isAdmin();

    boolean isOwner();

    boolean isMuted();

    boolean canRemoveMember();

    void showMemberCount(int count);

    boolean isEditable();

    void setTitle(String title);

    boolean isSelectable();

    void setMember(Member member);

    boolean isChecked();

    Binder getUser();

    String getEmail();

    String getTitle();

    boolean isSelf();

    boolean isDeactivated();

    int getMemberCount();

    void refresh();

    boolean isEnabled();

    boolean isLoading();

    boolean isHidden();

    void setVisible(boolean visible);

    void onMoreClicked(View view);

    void updateMember(Member member);

    boolean isBlocked();

    boolean isJoined();
}
