package com.belrazo.binder.model.entity;

import com.belrazo.binder.core.ResourceDownloadCallback;

import java.util.UUID;

/**
 * A file attached to a feed item or e-mail.
 */
public class Attachment2 extends BaseEntity {

    public String getName() {
        return getString("name");
    }

    public long getTimestamp() {
        return getLong("timestamp");
    }

    public String getUrl() {
        return getString("url");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public long getSize() {
        return getLong("size");
    }

    /**
     * The file behind this attachment, or null.
     */
    public FileEntity getFile() {
        String id = getFileId();
        if (id == null || id.isEmpty()) {
            return null;
        }
        FileEntity file = new FileEntity();
        file.setId(id);
        file.setBinderId(binderId);
        return file;
    }

    public String getFileId() {
        return getString("file");
    }

    /**
     * The local path of the downloaded content, empty until it is downloaded.
     */
    public String getPath() {
        return getString("path");
    }

    public boolean canDownload() {
        return !isDeleted() && getSize() > 0;
    }

    public void download(EntityCallback callback) {
        downloadResource("file", UUID.randomUUID().toString(), new ResourceDownloadCallback("file", callback));
    }
}
