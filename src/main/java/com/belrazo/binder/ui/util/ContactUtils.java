package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

import ezvcard.VCard;

/**
 * Puts a contact card into the device's contacts.
 */
public class ContactUtils {

    /**
     * Opens the contacts app's "new contact" screen filled with the card's name, first phone
     * number and first e-mail address.
     */
    public static void saveContact(Activity activity, VCard card) {
        if (activity == null || card == null) {
            return;
        }
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        if (card.getFormattedName() != null) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, card.getFormattedName().getValue());
        }
        if (!card.getTelephoneNumbers().isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, card.getTelephoneNumbers().get(0).getText());
        }
        if (!card.getEmails().isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, card.getEmails().get(0).getValue());
        }
        if (UiUtils.canResolveIntent(activity, intent)) {
            activity.startActivity(intent);
        }
    }
}
