package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.Attachment;

/**
 * What may be done with the files a feed links to.
 */
public class AttachmentUtils {

    /**
     * It still links some item.
     */
    public static boolean isDownloadable(Attachment attachment) {
        return attachment != null && !attachment.isDeleted() && !attachment.getItems().isEmpty();
    }

    public static boolean isDeletable(Attachment attachment) {
        return attachment != null && !attachment.isDeleted();
    }
}
