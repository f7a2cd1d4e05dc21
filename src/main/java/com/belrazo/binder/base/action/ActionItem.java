package com.belrazo.binder.base.action;

/**
 * An action a screen offers, such as something to share.
 */
public class ActionItem {

    public enum Type {
    }

    public interface Listener {
    }
}
