package com.belrazo.binder.config;

import android.databinding.ObservableField;
import android.net.Uri;

import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.data.ContentPolicy;

/**
 * What the host app has configured for the SDK.
 */
public class AppConfig {

    private static ContentPolicy contentPolicy;

    /**
     * Flags the contact and dashboard screens watch to reload.
     */
    public static final ObservableField<Boolean> stateFlag = new ObservableField<>(Boolean.FALSE);
    public static final ObservableField<Boolean> otherStateFlag = new ObservableField<>(Boolean.FALSE);

    /**
     * Null when the host app sets no policy: every content is accepted.
     */
    public static ContentPolicy getContentPolicy() {
        return contentPolicy;
    }

    /**
     * The help pages of the app.
     */
    public static Uri getHelpUri() {
        return Uri.parse(AppResources.getString(R.string.help_url));
    }

    public static boolean isMeetFeatureOn() {
        return FeatureConfig.getInstance().isEnabled(R.bool.enable_meet);
    }

    /**
     * Whether a meet may join its audio on entry even where audio is locked.
     */
    public static boolean isAutoJoinAllowed() {
        return FeatureConfig.getInstance().isEnabled(R.bool.enable_meet_auto_join_audio);
    }

    public static boolean isVideoEnabledByDefault() {
        return FeatureConfig.getInstance().isEnabled(R.bool.meet_video_on_by_default);
    }

    public static boolean isAudioEnabledByDefault() {
        return FeatureConfig.getInstance().isEnabled(R.bool.meet_audio_on_by_default);
    }

    /**
     * The user may start chats from a chat screen.
     */
    public static boolean isNewChatEnabled() {
        return FeatureConfig.getInstance().isEnabled(R.bool.enable_new_chat);
    }
}
