/*
 * Models one row of a folder list as one of four kinds, fixed at creation by a factory method:
 * folder header, file header, folder or file. Headers carry only a title and no entity. Folder and
 * file rows take their title from the entity's name and read their times from its "created_time"
 * and "updated_time" fields. The pinned-group and preferred checks always answer false in this
 * class.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;

/**
 * One row of a folder list: a section header, a folder or a file.
 */
public class FileListItem {
    private static final int FOLDER_HEADER = 1;
    private static final int FILE_HEADER = 2;
    private static final int FOLDER = 3;
    private static final int FILE = 4;

    /**
     * One of the four constants above; only the factories set it, so no other value occurs.
     */
    private final int kind;
    private final String title;
    private final BaseEntity entity;

    private FileListItem(int kind, String title, BaseEntity entity) {
        this.kind = kind;
        this.title = title;
        this.entity = entity;
    }

    public static FileListItem createFolderHeader(String title) {
        return new FileListItem(FOLDER_HEADER, title, null);
    }

    public static FileListItem createFileHeader(String title) {
        return new FileListItem(FILE_HEADER, title, null);
    }

    public static FileListItem fromFolder(Folder folder) {
        return new FileListItem(FOLDER, folder.getName(), folder);
    }

    public static FileListItem fromFile(FileEntity file) {
        return new FileListItem(FILE, file.getName(), file);
    }

    public boolean isFolderHeader() {
        return kind == FOLDER_HEADER;
    }

    public boolean isFileHeader() {
        return kind == FILE_HEADER;
    }

    public boolean isFolder() {
        return kind == FOLDER;
    }

    /**
     * Pinned groups above the folders; a plain folder list has none.
     */
    public boolean isFirstGroup() {
        return false;
    }

    public boolean isSecondGroup() {
        return false;
    }

    public boolean isPreferred() {
        return false;
    }

    public String getTitle() {
        return title;
    }

    public BaseEntity getEntity() {
        return entity;
    }

    public long getCreatedTime() {
        // Headers have no entity, so their created time is 0.
        return entity != null ? entity.getLong("created_time") : 0;
    }

    /**
     * The last change, or the creation when the entry was never changed.
     */
    public long getTimestamp() {
        long updated = entity != null ? entity.getLong("updated_time") : 0;
        // Example: updated_time 0 and created_time 500 gives 500, while any positive updated_time
        // is returned as is; a header gives 0.
        return updated > 0 ? updated : getCreatedTime();
    }
}
