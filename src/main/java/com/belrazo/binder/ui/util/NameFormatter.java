package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Formats names and phone numbers for display.
 */
public class NameFormatter {

    /**
     * First and last name, or the formatted phone number, then the e-mail, when the contact has no
     * name.
     */
    public static String formatContactName(com.belrazo.binder.model.entity.Contact contact) {
        String name = ((contact.getFirstName() == null ? "" : contact.getFirstName()) + " "
                + (contact.getLastName() == null ? "" : contact.getLastName())).trim();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return !TextUtils.isEmpty(contact.getPhoneNumber()) ? formatPhoneNumber(contact.getPhoneNumber()) : contact.getEmail();
    }

    /**
     * An E.164 number such as +14155550100 in international form (+1 415-555-0100); anything that
     * does not parse is returned as it is.
     */
    public static String formatPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsed = util.parse(number, null);
            return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return number;
        }
    }
}
