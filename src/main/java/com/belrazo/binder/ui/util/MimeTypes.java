package com.belrazo.binder.ui.util;

import android.webkit.MimeTypeMap;

public class MimeTypes {

    /**
     * The type for the url's extension, or null when unknown.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
