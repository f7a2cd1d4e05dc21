package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * A feed item as shown in a chat list: the feed, its view type and its display state.
 */
public class ChatItemVo {

    /**
     * The item's display state.
     */
    public static class State {
        private ChatItemStatus status = ChatItemStatus.NORMAL;

        public ChatItemStatus getStatus() {
            return status;
        }

        public void setStatus(ChatItemStatus status) {
            this.status = status;
        }
    }

    private final FeedItem feed;
    private int viewType;
    private boolean loaded;
    private final State state = new State();

    private ChatItemVo(FeedItem feed, int viewType) {
        this.feed = feed;
        this.viewType = viewType;
    }

    public static ChatItemVo of(FeedItem feed) {
        return new ChatItemVo(feed, viewTypeOf(feed));
    }

    /**
     * The row kind the chat's menus go by: a message 1 (a voice message 0), a reply 24, a to-do 11,
     * a file 8, a signature file 22, a transaction 29, a meeting 9; other feeds keep their feed type.
     */
    private static int viewTypeOf(FeedItem feed) {
        int type = feed.getFeedType();
        if (type == 102 && feed.getBoardComment() != null) {
            return feed.getBoardComment().hasMedia() ? 0 : 1;
        }
        if (type == 600 || type == 601) {
            return 11;
        }
        if (type == 200 || type == 201) {
            return 8;
        }
        if (type == 1200) {
            return 22;
        }
        if (type == 1220) {
            return 29;
        }
        if (type >= 800 && type <= 806) {
            return 9;
        }
        return type == 260 ? 24 : type;
    }

    public static ChatItemVo ofType(FeedItem feed, int viewType) {
        return new ChatItemVo(feed, viewType);
    }

    public static ChatItemVo from(FeedItem feed) {
        return of(feed);
    }

    public static ChatItemVo fromFeedItem(FeedItem feed) {
        return feed == null ? null : of(feed);
    }

    /**
     * A meeting feed can be opened when its meeting still exists.
     */
    public static boolean isMeetAccessible(FeedItem feed) {
        UserBinder meet = feed.getMeet();
        return meet != null && !feed.isMeetDeleted();
    }

    public FeedItem getFeed() {
        return feed;
    }

    public FeedItem getFeedItem() {
        return feed;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * The feed's type; the view type may differ.
     */
    public int getType() {
        return feed.getFeedType();
    }

    /**
     * Takes the view type from the feed again, after the feed changed.
     */
    public void resetType() {
        viewType = viewTypeOf(feed);
    }

    /**
     * The content the row shows (such as a contact card) has been read.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The feed's binder may only be viewed.
     */
    public boolean isReadOnly() {
        return feed.getUserboardRef().isReadOnly();
    }

    /**
     * The feed carries an attached resource.
     */
    public boolean isAttachment() {
        return feed.getResource() != null;
    }

    public State getState() {
        return state;
    }

    public boolean isMine() {
        return feed.isActorMyself();
    }

    public boolean isOwnMessage() {
        return isMine();
    }

    public boolean isPending() {
        return feed.isOffline();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChatItemVo && ((ChatItemVo) o).feed.equals(feed);
    }

    @Override
    public int hashCode() {
        return feed.hashCode();
    }

    /**
     * The feed's comment was deleted.
     */
    public boolean isDeleted() {
        com.belrazo.binder.model.entity.PostEntity post = com.belrazo.binder.ui.util.FeedUtils.getPost(feed);
        return post != null && post.isDeleted();
    }
}
