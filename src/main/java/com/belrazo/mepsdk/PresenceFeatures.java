package com.belrazo.mepsdk;

import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.core.SessionManager;

/**
 * Whether presence (available, busy, out of office) is on for the signed-in user's org.
 */
public class PresenceFeatures {

    public static boolean isPresenceEnabled() {
        GroupEntity org = SessionManager.getInstance().getGroupManager().getOrganization();
        return org != null && org.isPresenceStatusEnabled();
    }

    /**
     * Others see the status only where presence is on.
     */
    public static boolean isPresenceVisible() {
        return isPresenceEnabled();
    }
}
