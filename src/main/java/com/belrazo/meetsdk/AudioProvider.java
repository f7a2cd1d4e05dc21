package com.belrazo.meetsdk;

import android.view.View;

/**
 * A co-browse session of a meet: who controls the shared page, the drawing tool, the page itself
 * and its recording.
 */
public interface AudioProvider {

    /**
     * Events of the shared page.
     */
    interface EventListener2 {
        default void onOpenUrl() {
        }

        default void onControllerChanged(String rosterId) {
        }

        default void onToolSwitched(int tool) {
        }

        default void onVolumeChanged(int volume) {
        }

        default void onLoading(String message) {
        }

        default void onLoaded() {
        }
    }

    /**
     * Told when the co-browse session ends with an error, or with none when it was quit.
     */
    interface CoBrowseListener {
        void onError(MeetError error);
    }

    /**
     * What a co-browse session starts from: the name and color its page shows for this user, and
     * the URL it opens.
     */
    class CoBrowseConfig {
        public String url;
        public String setupData;
        public int setupOptions;
        public String type;

        public static CoBrowseConfig create(String name, int color, String url) {
            CoBrowseConfig config = new CoBrowseConfig();
            config.setupData = name;
            config.setupOptions = color;
            config.url = url;
            config.type = url;
            return config;
        }

        public static CoBrowseConfig create(String link, int color) {
            CoBrowseConfig config = new CoBrowseConfig();
            config.setupData = link;
            config.setupOptions = color;
            config.url = link;
            return config;
        }

        @Override
        public String toString() {
            return "CoBrowseConfig{url=" + url + ", name=" + setupData + "}";
        }
    }

    String getController();

    void assignControl(String cid, MeetCallback<Void> callback);

    void getTool(MeetCallback<Integer> callback);

    void selectTool(int tool, MeetCallback<Void> callback);

    void setEventListener(EventListener2 listener);

    View getContentView();

    void startRecording(MeetCallback<Void> callback);

    void openUrl(String url, MeetCallback<Void> callback);

    void quitCoBrowse(MeetCallback<Void> callback);

    void setVolume(int volume, MeetCallback<Void> callback);

    void getVolume(MeetCallback<Integer> callback);
}
