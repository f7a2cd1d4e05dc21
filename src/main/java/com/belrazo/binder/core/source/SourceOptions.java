package com.belrazo.binder.core.source;

/**
 * Where files are added to a binder from: one kind of source, or a group of them offered
 * together. No caller names a particular source yet.
 */
public class SourceOptions {

    public enum Type {
    }

    public static class Group {
    }
}
