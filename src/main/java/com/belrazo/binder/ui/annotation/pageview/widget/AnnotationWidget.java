package com.belrazo.binder.ui.annotation.pageview.widget;

/**
 * The annotation tools' shared settings; the host sets the branding colour the tools draw with.
 */
public class AnnotationWidget {
    public static int brandingColor;
}
