package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * What a chat row shows of its feed: who did it, to whom, its comment, and whether the user may
 * still edit or delete it.
 */
public class ChatItemUtils {

    /**
     * A limit of -1 (or below) means no limit; otherwise the feed must be younger than the limit
     * in milliseconds, measured on the server's clock.
     */
    public static boolean isWithinTimeLimit(FeedItem feed, long limit) {
        if (limit < 0) {
            return true;
        }
        long now = MyProfileInteractorImpl.getInstance().getCurrentUser().getAppProxyServerTime();
        return now - feed.getCreatedTime() <= limit;
    }

    /**
     * The user's own comment, not yet deleted.
     */
    public static boolean isEditable(FeedItem feed) {
        PostEntity comment = getFeedComment(feed);
        return comment != null && !comment.isDeleted() && feed.isActorMyself();
    }

    public static boolean isDeletable(FeedItem feed) {
        return isEditable(feed);
    }

    /**
     * The actor's name, or the bot's name for a feed a bot posted.
     */
    public static String getDisplayName(FeedItem feed) {
        if (feed.getBot() != null) {
            return feed.getBot().getName();
        }
        return getFeedActorName(feed);
    }

    /**
     * The comment of the feed: its page, meet or signature comment, else the comment FeedUtils
     * finds (flow, to-do or chat message).
     */
    public static PostEntity getFeedComment(FeedItem feed) {
        PostEntity comment = feed.getPageComment();
        if (comment == null) {
            comment = feed.getMeetComment();
        }
        if (comment == null) {
            comment = feed.getSignatureComment();
        }
        return comment != null ? comment : FeedUtils.getPost(feed);
    }

    /**
     * The meet's topic and its link, one per line.
     */
    public static String getMeetInfo(FeedItem feed) {
        UserBinder meet = feed.getMeet();
        String link = meet == null ? null : ShareUtils.getMeetLink(meet);
        String topic = feed.getMeetTopic();
        if (link == null) {
            return topic;
        }
        return topic == null ? link : topic + "\n" + link;
    }

    /**
     * The replies on the feed's flow.
     */
    public static int getCommentCount(FeedItem feed) {
        return feed.getInt("comment_count");
    }

    public static String getFeedActorName(FeedItem feed) {
        Member actor = feed.getActor();
        return actor == null ? "" : actor.getName();
    }

    public static String getFeedTargetName(FeedItem feed) {
        if (feed.getBot() != null) {
            return feed.getBot().getName();
        }
        Member target = feed.getTarget();
        return target == null ? "" : target.getName();
    }

    /**
     * The names of the members the feed is about ("targets"), or of its one target.
     */
    public static List<String> getFeedTargetNames(FeedItem feed) {
        List<String> names = new ArrayList<>();
        for (String id : feed.getStringList("targets")) {
            Member member = new Member();
            member.setId(id);
            member.setBinderId(feed.getBinderId());
            names.add(member.getName());
        }
        if (names.isEmpty() && feed.getTarget() != null) {
            names.add(feed.getTarget().getName());
        }
        return names;
    }

    /**
     * The kind of member the feed is about (6: a bot).
     */
    public static int getFeedResourceType(FeedItem feed) {
        return feed.getInt("resource_type");
    }

    /**
     * Who a member request asks to add.
     */
    public static List<String> getRecipientNames(FeedItem feed) {
        return getFeedTargetNames(feed);
    }
}
