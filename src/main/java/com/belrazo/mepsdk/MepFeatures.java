package com.belrazo.mepsdk;

import com.belrazo.binder.core.config.FeatureConfig;

/**
 * Switches of the SDK's lists, set in the app's resources.
 */
public class MepFeatures {

    /**
     * Leaves binders only their owner can see out of the team card.
     */
    public static boolean hidePrivateBinders() {
        return FeatureConfig.getInstance().isEnabled(R.bool.hide_private_binders);
    }

    /**
     * Leaves inactive binders out of the team list.
     */
    public static boolean shouldHideInactiveBinders() {
        return FeatureConfig.getInstance().isEnabled(R.bool.hide_inactive_binders);
    }

    /**
     * Members are shown by name only, without their pictures.
     */
    public static boolean isCoverDisabled() {
        return FeatureConfig.getInstance().isEnabled(R.bool.disable_user_cover);
    }

    /**
     * The owner of a conversation can hand it over to another member.
     */
    public static boolean isOwnerTransferEnabled() {
        return FeatureConfig.getInstance().isEnabled(R.bool.enable_owner_transfer);
    }

    /**
     * A conversation's settings leave out its notification level.
     */
    public static boolean isHideNotification() {
        return FeatureConfig.getInstance().isEnabled(R.bool.hide_notification_settings);
    }

    /**
     * A client's name can be edited from the conversation's settings.
     */
    public static boolean isEditNameEnabled() {
        return FeatureConfig.getInstance().isEnabled(R.bool.enable_edit_name);
    }
}
