package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A file in a binder.
 */
public class FileEntity extends BaseEntity {

    public String getName() {
        return getString("name");
    }

    public List<BinderPage> getPages() {
        List<BinderPage> pages = new ArrayList<>();
        for (String id : getStringList("pages")) {
            BinderPage page = new BinderPage();
            page.setObjectId(objectId);
            page.setId(id);
            pages.add(page);
        }
        return pages;
    }

    /**
     * The file's first page, or null for a file with no pages.
     */
    public BinderPage getFirstPage() {
        List<BinderPage> pages = getPages();
        return pages.isEmpty() ? null : pages.get(0);
    }

    public String getNote() {
        return getString("note");
    }

    /**
     * The pin of this file, empty when it is not pinned.
     */
    public String getPin() {
        return getString("pin");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    /**
     * The page a single-page file shows (a note, a web page, a whiteboard), or its first page.
     */
    public BinderPage getPage() {
        return getFirstPage();
    }

    public long getCreatedTime() {
        return getLong("created_time");
    }

    /**
     * The member who added the file, or null.
     */
    public Member getOwner() {
        String id = getString("owner");
        if (id == null || id.isEmpty()) {
            return null;
        }
        Member owner = new Member();
        owner.setObjectId(objectId);
        owner.setId(id);
        return owner;
    }

    /**
     * The uploaded original the file was made from, or null.
     */
    public Attachment2 getAttachment() {
        String id = getString("resource");
        if (id == null || id.isEmpty()) {
            return null;
        }
        Attachment2 attachment = new Attachment2();
        attachment.setObjectId(objectId);
        attachment.setId(id);
        return attachment;
    }

    /**
     * The file's thumbnail, or null when it has none.
     */
    public Attachment2 getThumbnail() {
        String id = getString("thumbnail");
        if (id == null || id.isEmpty()) {
            return null;
        }
        Attachment2 thumbnail = new Attachment2();
        thumbnail.setObjectId(objectId);
        thumbnail.setId(id);
        return thumbnail;
    }
}
