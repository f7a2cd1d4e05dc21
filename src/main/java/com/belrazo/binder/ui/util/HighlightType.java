package com.belrazo.binder.ui.util;

/**
 * How rich text marks the words it highlights.
 */
public enum HighlightType {
    BOLD
}
