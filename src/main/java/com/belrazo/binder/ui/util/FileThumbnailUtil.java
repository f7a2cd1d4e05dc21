package com.belrazo.binder.ui.util;

import android.graphics.drawable.Drawable;

import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.ui.app.AppResources;

/**
 * Pictures for file thumbnails that cannot be loaded.
 */
public class FileThumbnailUtil {

    /**
     * The file-type icon of the thumbnail's name.
     */
    public static Drawable getPlaceholderDrawable(Attachment2 thumbnail) {
        return AppResources.getDrawable(FileHelper.getFileIconResId(MimeTypes.getExtension(thumbnail.getName())));
    }
}
