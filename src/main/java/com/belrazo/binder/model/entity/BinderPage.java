package com.belrazo.binder.model.entity;

/**
 * A page of a file in a binder.
 */
public class BinderPage extends BaseEntity {

    public boolean isPrivate() {
        return getBooleanProperty("is_private");
    }

    /**
     * Who may edit the page: 0 everyone, 10 internal users only.
     */
    public int getEditorType() {
        return getInt("editor_type");
    }

    /**
     * 0 for a page of a document.
     */
    public int getPageType() {
        return getInt("page_type");
    }

    /**
     * The file this page belongs to, or null.
     */
    public FileEntity getFile() {
        String id = getString("file");
        if (id == null || id.isEmpty()) {
            return null;
        }
        FileEntity file = new FileEntity();
        file.setId(id);
        file.setBinderId(binderId);
        return file;
    }

    /**
     * The kind of page within its page type; 0 for the page a user made.
     */
    public int getSubType() {
        return getInt("sub_type");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public boolean isValid() {
        return !isDeleted();
    }

    public int getObjectType() {
        return getInt("object_type");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public boolean hasAudio() {
        return getBoolean("has_audio");
    }

    public String getDownloadUrl() {
        return getString("download_url");
    }

    public String getLocalPath() {
        return getString("local_path");
    }
}
