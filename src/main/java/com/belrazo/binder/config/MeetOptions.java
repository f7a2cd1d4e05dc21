package com.belrazo.binder.config;

/**
 * The app's meet options: whether meets ring, and the audio settings a meet starts with.
 */
public class MeetOptions {

    private static final MeetOptions instance = new MeetOptions();

    public static class Config {
        public boolean ringEnabled = true;
    }

    public static class Settings {
        public boolean speakerOn;
        public boolean audioMuted;
    }

    private final Config config = new Config();
    private final Settings settings = new Settings();

    public static MeetOptions getInstance() {
        return instance;
    }

    public Config getConfig() {
        return config;
    }

    public Settings getSettings() {
        return settings;
    }
}
