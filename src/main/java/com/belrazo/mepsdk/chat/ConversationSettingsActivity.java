package com.belrazo.mepsdk.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.util.InviteesHelper;
import com.belrazo.mepsdk.util.MepCommonUtil;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts a conversation's settings (ConversationSettingsFragment, from the chat's menu) and the
 * screens they ask for: all members, the conversation's e-mail address, contacts to add.
 */
public class ConversationSettingsActivity extends MXStackActivity implements ConversationSettingsFragment.ConversationSettingsCallback {

    public static Intent createIntent(Context context, UserBinder binder) {
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        Bundle args = new Bundle();
        args.putParcelable("user_binder", Parcels.wrap(userBinderVO));
        Intent intent = new Intent(context, ConversationSettingsActivity.class);
        intent.putExtra("primary_fragment_clazz", ConversationSettingsFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        return intent;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ConversationSettingsFragment) {
            ((ConversationSettingsFragment) fragment).setCallback(this);
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    /** Picks contacts (InviteActivity) and invites them when the pick comes back. */
    @Override
    public void onAddMembers(List<Member> existingMembers) {
        startActivityForResult(createAddMembersIntent(this, existingMembers), 1);
    }

    /** The contacts picker for adding members to a chat: its members are already in. */
    public static Intent createAddMembersIntent(Context context, List<Member> existingMembers) {
        List<ContactInfo> invited = new ArrayList<>();
        if (existingMembers != null) {
            for (Member member : existingMembers) {
                invited.add(new ContactInfo(member));
            }
        }
        return InviteActivity.createIntent(context, invited);
    }

    /** Invites the contacts the picker gave back into the chat. */
    public static void inviteMembers(UserBinder chat, Intent picked) {
        List<ContactInfo> contacts = picked.getParcelableArrayListExtra("contacts");
        new UserBindersInteractorImpl().inviteMembers(chat, InviteesHelper.toInvitees(contacts),
                200, null, false, false, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            UserBinderVO userBinderVO = Parcels.unwrap(getIntent().getBundleExtra("primary_fragment_args").getParcelable("user_binder"));
            inviteMembers(userBinderVO.toUserBinder(), data);
        }
    }

    @Override
    public void onActionNotAllowed() {
        MepCommonUtil.showFeatureUnavailable(this);
    }

    @Override
    public void onShowAllMembers(UserBinder userBinder, List<Member> members) {
        push(MembersFragment.newInstance(userBinder, members), MembersFragment.class.getSimpleName());
    }

    @Override
    public void onRefresh() {
        finish();
    }

    @Override
    public void onEmailClicked(String email) {
        Bundle args = new Bundle();
        args.putString("email", email);
        Fragment fragment = new EmailSettingFragment();
        fragment.setArguments(args);
        push(fragment, EmailSettingFragment.class.getSimpleName());
    }
}
