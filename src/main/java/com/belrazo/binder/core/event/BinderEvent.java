package com.belrazo.binder.core.event;

/**
 * An event about binders posted on the EventBus, such as 5001 when a meet needs its floating view.
 */
public class BinderEvent {
    public final int type;
    public boolean handled;

    private BinderEvent(int type) {
        this.type = type;
    }

    public static BinderEvent create(int type) {
        return new BinderEvent(type);
    }
}
