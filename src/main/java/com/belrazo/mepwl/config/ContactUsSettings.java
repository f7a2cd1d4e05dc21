package com.belrazo.mepwl.config;

import android.content.Context;

import com.belrazo.mepwl.R;

/**
 * The contact-us option of the landing screen: "true" for the in-app form, a URL for a web page,
 * empty for none.
 */
public class ContactUsSettings {
    public static String getContactUsSetting(Context context) {
        return context.getString(R.string.moxo_contact_us);
    }
}
