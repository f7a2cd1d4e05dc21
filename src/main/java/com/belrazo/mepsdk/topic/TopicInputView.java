package com.belrazo.mepsdk.topic;

/**
 * A field for a conversation's topic; the listener hears whether a topic is typed.
 */
public interface TopicInputView {

    interface Listener {
        void onTopicChanged(boolean hasTopic);
    }

    void setListener(Listener listener);

    String getTopic();
}
