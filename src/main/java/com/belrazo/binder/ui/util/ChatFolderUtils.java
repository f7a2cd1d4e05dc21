package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.Attachment2;

/**
 * Names of the files a chat shows in its feed lines.
 */
public class ChatFolderUtils {

    /**
     * The attachment's file name; empty when there is no attachment.
     */
    public static String getAttachmentName(Attachment2 attachment) {
        if (attachment == null || attachment.getName() == null) {
            return "";
        }
        return attachment.getName();
    }
}
