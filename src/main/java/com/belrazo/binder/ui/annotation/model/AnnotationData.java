package com.belrazo.binder.ui.annotation.model;

/**
 * The annotations drawn on a shared page, as one change reports them.
 */
public class AnnotationData {
}
