package com.belrazo.mepsdk.util;

import android.text.TextUtils;

import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns picked contacts into invitees: users by id, others by e-mail address.
 */
public class InviteesHelper {

    public static InviteesVO toInvitees(List<ContactInfo> contacts) {
        List<String> userIds = new ArrayList<>();
        List<String> emails = new ArrayList<>();
        for (ContactInfo contact : contacts) {
            // A contact with a user id goes in only by its id, even if it also has an e-mail. A
            // contact with neither is dropped, and duplicates are kept.
            if (!TextUtils.isEmpty(contact.getUserId())) {
                userIds.add(contact.getUserId());
            } else if (!TextUtils.isEmpty(contact.getEmail())) {
                emails.add(contact.getEmail());
            }
        }
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(userIds);
        invitees.setEmails(emails);
        return invitees;
    }
}
