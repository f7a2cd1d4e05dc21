package com.belrazo.core;

/**
 * The core's settings for this app.
 */
public class CoreManager {

    private static final CoreManager instance = new CoreManager();

    public static class Settings {
        /**
         * Whether the meet features beyond audio and video are on.
         */
        public boolean isFeatureEnabled() {
            return true;
        }
    }

    private final Settings settings = new Settings();

    public static CoreManager getInstance() {
        return instance;
    }

    public Settings getSettings() {
        return settings;
    }
}
