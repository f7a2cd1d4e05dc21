package com.belrazo.sdk.appearance;

import com.belrazo.sdk.appearance.model.Appearance;

/**
 * The chat and meet appearances the host app customizes.
 */
public class AppearanceManager {

    private final Appearance chatAppearance = new Appearance();
    private final Appearance meetAppearance = new Appearance();

    public Appearance getChatAppearance() {
        return chatAppearance;
    }

    public Appearance getMeetAppearance() {
        return meetAppearance;
    }
}
