package com.belrazo.mepsdk.profile.presence;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.core.PresenceManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.LastSeenUtils;

/**
 * A presence the user can pick: one of the built-in statuses (available 100, busy 200, invisible
 * 300), a built-in out-of-office message (400), or one of the user's own templates. The type is
 * the status shown while the message is in force.
 */
public class PresenceStatus {
    public final int status;
    public final String title;
    public final String description;
    public final int type;
    private final boolean isDefault;

    private PresenceStatus(int status, String title, String description, boolean isDefault) {
        this.status = status;
        this.title = title;
        this.description = description;
        this.type = status;
        this.isDefault = isDefault;
    }

    private static final int[] DEFAULT_STATUSES = {100, 200, 300};
    private static final int[] DEFAULT_OOO_TITLES = {R.string.Ooo_Default_Title_1, R.string.Ooo_Default_Title_2};
    private static final int[] DEFAULT_OOO_MESSAGES = {R.string.Ooo_Default_Message_1, R.string.Ooo_Default_Message_2};

    public static PresenceStatus defaultStatus(int index) {
        int status = DEFAULT_STATUSES[index];
        return new PresenceStatus(status, getStatusMessage(status), "", true);
    }

    public static PresenceStatus defaultOooMessage(int index) {
        return new PresenceStatus(400, AppResources.getString(DEFAULT_OOO_TITLES[index]),
                AppResources.getString(DEFAULT_OOO_MESSAGES[index]), true);
    }

    public static PresenceStatus fromTemplate(PresenceManager.PresenceTemplate template) {
        return new PresenceStatus(template.status, template.title, template.description, false);
    }

    /**
     * A null bundle gives null.
     */
    public static PresenceStatus fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        return new PresenceStatus(bundle.getInt("status"), bundle.getString("title"),
                bundle.getString("description"), bundle.getBoolean("is_default"));
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putString("title", title);
        bundle.putString("description", description);
        bundle.putBoolean("is_default", isDefault);
        return bundle;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * The template this status was made from: same status, title and description.
     */
    public boolean matches(PresenceManager.PresenceTemplate template) {
        return template.status == status && TextUtils.equals(template.title, title)
                && TextUtils.equals(template.description, description);
    }

    /**
     * The label of a presence code.
     */
    public static String getStatusMessage(int code) {
        return AppResources.getString(code == 300 ? R.string.Presence_Invisible : LastSeenUtils.presenceLabel(code));
    }
}
