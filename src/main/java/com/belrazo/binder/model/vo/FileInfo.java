package com.belrazo.binder.model.vo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * A file the user picked: its name and size.
 */
public class FileInfo {
    public String name;
    public long size;

    /**
     * Null when the uri names nothing that can be read.
     */
    public static FileInfo fromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            FileInfo info = new FileInfo();
            int name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int size = cursor.getColumnIndex(OpenableColumns.SIZE);
            info.name = name < 0 ? uri.getLastPathSegment() : cursor.getString(name);
            info.size = size < 0 ? 0 : cursor.getLong(size);
            return info;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private java.io.File file;
    private String url;

    /**
     * A local file.
     */
    public static FileInfo fromFile(java.io.File file) {
        FileInfo info = new FileInfo();
        info.file = file;
        info.name = file.getName();
        info.size = file.length();
        return info;
    }

    public java.io.File getFile() {
        return file;
    }

    /**
     * Where the file is read from when it is not a local file.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Names the file among others being added: its path or url.
     */
    public String getId() {
        return file != null ? file.getAbsolutePath() : url;
    }
}
