package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.PostEntity;

/**
 * What kind of content a chat message holds.
 */
public class ChatMessageUtils {

    /**
     * A message that is only an image: its rich text is one BBCode [img] tag.
     */
    public static boolean isImage(PostEntity post) {
        if (post == null) {
            return false;
        }
        String rich = post.getRichText();
        return !TextUtils.isEmpty(rich) && rich.trim().matches("(?is)\\[img[^\\]]*\\].*\\[/img\\]");
    }
}
