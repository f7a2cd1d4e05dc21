package com.belrazo.binder.core.event;

import android.os.Bundle;

import com.belrazo.binder.model.entity.FileEntity;

/**
 * An action posted on the EventBus: a numeric type, the object it is about and optional extras.
 */
public class ActionEvent {
    private final Object data;
    private final int type;
    private Bundle bundle;
    private Object files;
    private FileEntity fileEntity;

    public ActionEvent(Object data, int type) {
        this.data = data;
        this.type = type;
    }

    public ActionEvent(int type) {
        this(null, type);
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public ActionEvent setBundle(Bundle bundle) {
        this.bundle = bundle;
        return this;
    }

    /**
     * The files the action is about: local paths, or the source's own entry.
     */
    public void setFiles(Object files) {
        this.files = files;
    }

    public Object getFiles() {
        return files;
    }

    public void setFileEntity(FileEntity fileEntity) {
        this.fileEntity = fileEntity;
    }

    /**
     * Adds the action's arguments to the bundle.
     */
    public void readArguments(Bundle args) {
        merge(args);
    }

    /**
     * Adds the action's extras to the bundle.
     */
    public void readExtras(Bundle extras) {
        merge(extras);
    }

    private void merge(Bundle values) {
        if (values == null) {
            return;
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putAll(values);
    }
}
