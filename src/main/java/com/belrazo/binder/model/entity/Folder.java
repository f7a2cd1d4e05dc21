package com.belrazo.binder.model.entity;

/**
 * A folder of files in a binder.
 */
public class Folder extends BaseEntity {

    public String getName() {
        return getString("name");
    }
}
