package com.belrazo.binder.ui.util;

import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MimeTypes {

    private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList("pdf", "doc", "docx", "xls",
            "xlsx", "ppt", "pptx", "txt", "rtf", "csv", "html", "htm", "jpg", "jpeg", "png", "gif", "bmp",
            "heic", "mp3", "m4a", "wav", "mp4", "mov", "zip"));

    /**
     * The type for the url's extension, or null when unknown.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * The part of name after its last dot; empty when there is none.
     */
    public static String getExtension(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Files with this extension are sound.
     */
    public static boolean isAudio(String extension) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type != null && type.startsWith("audio/");
    }

    /**
     * Whether files with this extension can be brought into a binder.
     */
    public static boolean isSupported(String extension) {
        return extension != null && SUPPORTED.contains(extension.toLowerCase());
    }
}
