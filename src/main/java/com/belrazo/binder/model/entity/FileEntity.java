package com.belrazo.binder.model.entity;

/**
 * A file in a binder.
 */
public class FileEntity extends BaseEntity {

    public String getName() {
        return getString("name");
    }
}
