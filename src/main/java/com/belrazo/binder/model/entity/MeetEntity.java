package com.belrazo.binder.model.entity;

public class MeetEntity extends BinderEntity {
    public MeetEntity() {
        super();
    }

    /**
     * 是否自动录制
     */
    public boolean isAutoRecording() {
        // Read from the stored "auto_recording" field on every call; nothing is cached.
        return getBoolean("auto_recording");
    }

    /**
     * Whether the meet has a live session now.
     */
    public boolean isSessionAvailable() {
        String key = getString("session_key");
        return key != null && !key.isEmpty();
    }
}
