/*
 * Fills a member's long-press popup with at most two actions, make-owner and remove, tagged with
 * the two int ids that the fragment's click handler matches on. A chain of early returns leaves
 * the menu empty for hidden member lists, read-only use, inactive binders, conversations, guests,
 * team members and the current user, and the fragment treats an empty menu as nothing to show.
 * Make-owner needs the caller to own the binder, an enabled standard target, the owner-transfer
 * feature, and a binder that is not a relation, acd, sr or subscription kind. Remove depends first
 * on role or visibility plus the record flag, and then on the binder kind.
 */
package com.belrazo.mepsdk.chat;

import android.support.v7.widget.PopupMenu;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MepFeatures;
import com.belrazo.mepsdk.R;

final class MemberMenus {
    /**
     * These ids are what MembersFragment compares the clicked item against, so they must stay
     * distinct from each other.
     */
    static final int POPUP_MENU_ID_MAKE_OWNER = 1;
    static final int POPUP_MENU_ID_REMOVE = 2;

    static void populateMenu(PopupMenu popupMenu, Member member, UserBinder binder, Binder binderModel, boolean visible, boolean readOnly) {
        if (BinderUtils.isMemberListHidden(binderModel)) {
            return;
        }

        if (readOnly) {
            return;
        }

        if (binder.isInactive()) {
            return;
        }

        if (binder.isConversation()) {
            return;
        }

        if (member.isGuest()) {
            return;
        }

        if (member.isTeamMember() || member.isMyself()) {
            return;
        }

        boolean isOwner = binder.isOwner();

        if (!binder.isRelation() && !binder.isAcd() && !binder.isSr() && !binder.isSubscription()) {
            // Make Owner
            if (isOwner && member.isStandardUser() && !member.isDisabled()) {
                if (MepFeatures.isOwnerTransferEnabled()) {
                    popupMenu.getMenu().add(0, POPUP_MENU_ID_MAKE_OWNER, 0, R.string.Make_Owner);
                }
            }
        }

        // Remove
        boolean showRemove = (MyProfileInteractorImpl.getInstance().getCurrentUser().isStandardUser() || isOwner || visible) && SessionManager.getInstance().getFeatureFlags().canRecord();
        // Remove is offered when the current user is standard, owns the binder, or the caller
        // passes visible true, and in every case only while the feature flags allow recording.
        if (showRemove) {
            // Inboxes exclude bots and pending members. Relations let only the owner remove, and
            // never the peer member.
            if (binder.isInbox()) {
                if (!member.isBotUser() && !member.isPending()) {
                    popupMenu.getMenu().add(0, POPUP_MENU_ID_REMOVE, 0, R.string.Remove);
                }
            } else if (binder.isRelation()) {
                if (binder.isOwner()) {
                    UserEntity2 owner = BinderUtils.getPeer(binder);
                    // A missing peer does not block removal; otherwise the peer's user id is
                    // compared with the member's, so only members other than the peer get the
                    // item.
                    if (owner == null || !member.getUserId().equals(owner.getUserId())) {
                        popupMenu.getMenu().add(0, POPUP_MENU_ID_REMOVE, 0, R.string.Remove);
                    }
                }
            } else {
                popupMenu.getMenu().add(0, POPUP_MENU_ID_REMOVE, 0, R.string.Remove);
            }
        }
    }
}
