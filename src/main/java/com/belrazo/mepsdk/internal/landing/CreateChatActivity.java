/*
 * Shows a contact picker as the first screen of a stack and turns the picked contacts into a new
 * conversation. Their user ids are sent to the user binders interactor; on success the chat is
 * opened by its board id and this activity closes, while a failure shows the error message as a
 * toast and leaves the picker up.
 */
package com.belrazo.mepsdk.internal.landing;

import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.chat.ContactSelector;
import com.belrazo.mepsdk.chat.ContactsListFragment;
import com.belrazo.sdk.common.impl.InteractorFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a new conversation; its screen fills the stack: the people picked in the contact picker
 * are invited directly to a new conversation, which then opens.
 */
public class CreateChatActivity extends MXStackActivity implements ContactSelector.SelectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity already holds the picker under its tag, so the picker is pushed
        // only when missing; the listener is set in both cases so the restored fragment reports to
        // this new activity instance.
        ContactsListFragment picker = (ContactsListFragment) FragmentUtils.findFragmentByTag(getSupportFragmentManager(), ContactsListFragment.FRAGMENT_TAG);
        if (picker == null) {
            picker = new ContactsListFragment();
            push(picker, ContactsListFragment.FRAGMENT_TAG);
        }
        picker.setSelectionListener(this);
    }

    @Override
    public void onContactsSelected(List<ContactInfo> contacts) {
        List<String> userIds = new ArrayList<>();
        // Ids keep the order of the selection, and the list is not checked for being empty, so an
        // empty selection is still sent as a conversation request.
        for (ContactInfo contact : contacts) {
            userIds.add(contact.getUserId());
        }
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(userIds);
        InteractorFactory.getInstance().makeUserBindersInteractor().startConversation(invitees, true, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                MepClientInternal.openChat(binder.getBoardId(), 0, false, null);
                finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                UiUtils.showToast(CreateChatActivity.this, message);
            }
        });
    }
}
