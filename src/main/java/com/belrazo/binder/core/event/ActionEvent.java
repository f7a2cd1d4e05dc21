package com.belrazo.binder.core.event;

import android.os.Bundle;

/**
 * An action posted on the EventBus: a numeric type, the object it is about and optional extras.
 */
public class ActionEvent {
    private final Object data;
    private final int type;
    private Bundle bundle;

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
}
