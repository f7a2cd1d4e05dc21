package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.PostEntity;

/**
 * What a feed of a flow holds and who may change it.
 */
public class FeedUtils {

    /**
     * Permission levels: nobody, the feed's own author, everybody.
     */
    public static final int PERMISSION_NONE = 0;
    public static final int PERMISSION_OWN = 1;
    public static final int PERMISSION_ALL = 2;

    /**
     * The comment the feed posted: a flow comment, a to-do comment or a binder comment; null for
     * other feeds.
     */
    public static PostEntity getPost(FeedItem feed) {
        if (feed == null) {
            return null;
        }
        PostEntity post = feed.getFlowComment();
        if (post == null) {
            post = feed.getTodoComment();
        }
        if (post == null) {
            post = feed.getBoardComment();
        }
        return post;
    }

    /**
     * Feeds a flow's feed shows: comments, to-do activity and files.
     */
    public static boolean isSupported(FeedItem feed) {
        int type = feed.getFeedType();
        return getPost(feed) != null || type == 606 || (type >= 600 && type < 700) || feed.getResource() != null;
    }

    /**
     * A signature feed (type 1200) other than the first feed of the list.
     */
    public static boolean isSignatureCreated(FeedItem first, FeedItem feed) {
        return feed != first && feed.getFeedType() == 1200;
    }

    public static boolean hasPermission(FeedItem feed, int permission) {
        return permission == PERMISSION_ALL || (permission == PERMISSION_OWN && feed.isActorMyself());
    }
}
