package com.belrazo.binder.model.entity;

/**
 * A folder of files in a binder.
 */
public class Folder extends BaseEntity {

    public String getName() {
        return getString("name");
    }

    /**
     * The folder this one is in, or null at the top of the binder.
     */
    public Folder getParent() {
        String parentId = getString("parent_folder");
        if (parentId == null || parentId.isEmpty()) {
            return null;
        }
        Folder parent = new Folder();
        parent.setObjectId(objectId);
        parent.setId(parentId);
        return parent;
    }
}
