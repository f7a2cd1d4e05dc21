/*
 * Keeps link data in a private SharedPreferences file: the three server domains and one contact
 * identifier. Saving an e-mail removes the phone number and the reverse. Writes use apply, so they
 * finish asynchronously, and reads return null when nothing is stored.
 */
package com.belrazo.mepsdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the last link (login) stored: the server domains and the e-mail or phone number it used.
 */
class LinkPrefs {
    private static final String NAME = "mep_link";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    static void saveDomains(Context context, String baseDomain, String httpsDomain, String wssDomain) {
        prefs(context).edit()
                .putString("base_domain", baseDomain)
                .putString("https_domain", httpsDomain)
                .putString("wss_domain", wssDomain)
                .apply();
    }

    static void saveEmail(Context context, String email) {
        // Putting one key and removing the other in a single edit keeps at most one of the two
        // stored.
        prefs(context).edit().putString("email", email).remove("phone").apply();
    }

    static void savePhone(Context context, String phone) {
        prefs(context).edit().putString("phone", phone).remove("email").apply();
    }

    static String getEmail(Context context) {
        return prefs(context).getString("email", null);
    }

    static String getPhone(Context context) {
        return prefs(context).getString("phone", null);
    }

    static void clearLinkedAccount(Context context) {
        // Clears the domains as well as the contact.
        prefs(context).edit().clear().apply();
    }
}
