package com.belrazo.binder.common.util;

import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.SignatureFile;

/**
 * Where downloaded files are on the device.
 */
public class LocalFileUtils {

    /**
     * The downloaded file's path, or null before it is downloaded.
     */
    public static String getLocalPath(FileEntity file) {
        return file == null ? null : file.getString("local_path");
    }

    /**
     * The downloaded signed copy of a completed signature file, or null.
     */
    public static String getSignedLocalPath(SignatureFile file) {
        FileEntity signed = file.getSignedFile();
        return signed == null ? null : getLocalPath(signed);
    }
}
