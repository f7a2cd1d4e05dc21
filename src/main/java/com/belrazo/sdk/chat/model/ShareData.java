package com.belrazo.sdk.chat.model;

/**
 * A file the user shares out of a chat: its local path and description.
 */
public class ShareData {
    private final String filePath;
    private final String description;

    public ShareData(String filePath, String description) {
        this.filePath = filePath;
        this.description = description;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDescription() {
        return description;
    }
}
