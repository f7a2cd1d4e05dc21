package com.belrazo.binder.ui.util;

import com.belrazo.binder.config.AppConfig;
import com.belrazo.mepsdk.data.ContentPolicy;
import com.belrazo.sdk.chat.model.ChatContent;

import java.util.List;

/**
 * Checks of contents against the host app's content policy.
 */
public class ContentUtils {

    /**
     * True without a policy or a list of allowed types, or when the content's extension is listed.
     */
    public static boolean isFileTypeAllowed(ChatContent content) {
        ContentPolicy policy = AppConfig.getContentPolicy();
        List<String> types = policy == null ? null : policy.getAllowedTypes();
        if (types == null || types.isEmpty()) {
            return true;
        }
        String extension = content.getExtension();
        for (String type : types) {
            if (type.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }
}
