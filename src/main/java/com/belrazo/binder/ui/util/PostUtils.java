package com.belrazo.binder.ui.util;

import android.text.Html;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.PostEntity;

/**
 * The text of a comment, as shown, edited and copied.
 */
public class PostUtils {

    public static boolean isEmpty(PostEntity post) {
        return post == null || TextUtils.isEmpty(post.getText());
    }

    /**
     * The text as the user wrote it, for editing.
     */
    public static String getDisplayText(PostEntity post) {
        return post == null || post.getText() == null ? "" : post.getText();
    }

    /**
     * The plain text, without rich-text markup, for the clipboard.
     */
    public static String getCopyText(PostEntity post) {
        if (post == null) {
            return "";
        }
        String rich = post.getRichText();
        return TextUtils.isEmpty(rich) ? getDisplayText(post) : Html.fromHtml(rich).toString().trim();
    }
}
