/*
 * Holds two separate pieces of state for a chat: which feed item's flow was last opened, and which
 * feed item's voice comment is playing. show opens a fragment for the item's to-do or transaction
 * and records the item; hide and dismiss only forget it. play and stop share one MediaPlayer, so
 * at most one comment plays at a time, and every change of the playing item is reported through
 * refreshFeedItem so the row can redraw. release ends both.
 */
package com.belrazo.binder.ui.flow;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.flow.todo.TodoCommentFragment;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailFragment;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.io.IOException;

/**
 * The flow of a chat's feed, shown over the chat: a to-do's comments or a transaction's details.
 * It also plays the voice comments of a flow's feed, one at a time; the listener hears which feed
 * changed, so its row can show it.
 */
public class FlowPanel {
    private static final String TAG = "FlowPanel";

    public interface Listener {
        void refreshFeedItem(ChatItemVo vo);
    }

    private final Listener listener;
    private MediaPlayer player;
    private ChatItemVo playing;
    private ChatItemVo shown;

    public FlowPanel(Listener listener) {
        this.listener = listener;
    }

    /**
     * Opens the flow of the feed: the to-do it posted, or its transaction.
     */
    public void show(ChatItemVo vo) {
        FeedItem feed = vo.getFeed();
        // With no activity in front, the application context is used to open the fragment.
        Context context = AppResources.getCurrentActivity() != null ? AppResources.getCurrentActivity()
                : AppResources.getAppContext();
        BinderTodo todo = feed.getTodo();
        BinderInfo flow = feed.getFlow();
        // A feed with both a to-do and a flow opens the to-do.
        if (todo != null) {
            BinderTodoVO todoVO = new BinderTodoVO();
            todoVO.copyFrom(todo);
            Bundle args = new Bundle();
            args.putParcelable("BinderTodoVO", Parcels.wrap(todoVO));
            ActivityRegistry.showFragment(context, TodoCommentFragment.class, args);
        } else if (flow != null) {
            // The fragment instance is built only to take its arguments; ActivityRegistry opens
            // its own.
            ActivityRegistry.showFragment(context, TransactionDetailFragment.class,
                    TransactionDetailFragment.newInstanceFromFlow(flow).getArguments());
        } else {
            // A feed with neither opens nothing and leaves the recorded item unchanged.
            return;
        }
        shown = vo;
    }

    public boolean isShowing() {
        return shown != null;
    }

    public boolean isVisible() {
        return isShowing();
    }

    public boolean isShowingItem(ChatItemVo vo) {
        return shown != null && shown.equals(vo);
    }

    public boolean isShowingFeed(FeedItem feed) {
        return shown != null && shown.getFeed().equals(feed);
    }

    public boolean containsFeed(FeedItem feed) {
        return isShowingFeed(feed);
    }

    public void hide() {
        shown = null;
    }

    public void dismiss() {
        hide();
    }

    /**
     * Plays the feed's voice comment; playing the same feed again stops it.
     */
    public void play(ChatItemVo vo) {
        if (vo == null) {
            return;
        }
        // Compared before stop, which clears playing: tapping the item that plays stops it and
        // starts nothing.
        boolean same = vo.equals(playing);
        stop();
        if (same) {
            return;
        }
        PostEntity comment = vo.getFeed().getFlowComment();
        // With no comment or no media path nothing plays, though the previous comment has already
        // stopped.
        String path = comment != null ? comment.getMediaPath() : null;
        if (path == null) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When the comment ends, the player is released and the row is redrawn as
                    // stopped.
                    stop();
                }
            });
            player.prepare();
            player.start();
            // Set only after start succeeds, so the refresh that follows shows the row playing.
            playing = vo;
            listener.refreshFeedItem(vo);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "play: {}", e.getMessage());
            // Any failure while loading or starting releases the half-made player; playing is
            // still null here, so no row is refreshed.
            stop();
        }
    }

    public boolean isPlaying(FeedItem feed) {
        return playing != null && playing.getFeed().equals(feed);
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Read before clearing, so the listener hears once about the item that stopped, and not at
        // all if nothing was playing.
        ChatItemVo stopped = playing;
        playing = null;
        if (stopped != null) {
            listener.refreshFeedItem(stopped);
        }
    }

    public void release() {
        stop();
        hide();
    }
}
