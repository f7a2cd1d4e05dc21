/*
 * Keeps an ordered list of ChatItemVo rows, filled by callers through add, insert, remove and
 * clear, and renders each into one of three recycled row layouts chosen by getItemViewType.
 * getView inflates a layout only when no convertView is given, caching its views in a
 * ChatItemHolder; bindView then resets text, visibility and listeners on every call, so a recycled
 * row keeps nothing of its earlier item unless it is set again. Taps reach the listener through
 * fire, which drops them once release has cleared it. Read marks come from setSyncState and
 * setTimestamp, and contact cards handed to bindContact are cached by feed id so later binds reuse
 * them.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.core.ResourceDownloadCallback;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.ui.flow.FlowView;
import com.belrazo.binder.ui.util.ChatItemUtils;
import com.belrazo.binder.ui.vo.ChatItemStatus;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import ezvcard.VCard;

/**
 * The chat's rows, one per ChatItemVo: messages (a feed with a comment; a bot's with its buttons) in
 * bubbles, other feeds as a centered line titled by the data source (a to-do, file, signature file,
 * transaction or meeting by its name), and the new-message line (view type 16). Taps and long
 * presses reach the listener as FeedActions.
 */
public class FeedListAdapter extends BaseAdapter {

    public enum Mode {
        CHAT
    }

    public enum SelectMode {
        NONE
    }

    /**
     * Each row control is tied to one of these through fire or fireOnClick; since one row fires
     * several actions, the listener tells apart what was tapped by the action alone.
     */
    public enum FeedAction {
        FLOW, FLOW_SHOW_KEYBOARD, VIDEO, FLOW_ATTACHMENT, TODO_ATTACHMENT, FLOW_BASE_OBJECT_PAGE, PAGE, EDIT_PAGE,
        EMAIL_RESOURCE, EMAIL_RESOURCE_SHARE, AVATAR, AVATAR_LONG, SHOW_CONTACT_DETAILS, NOTE, TODO, TODO_ACTIVITIES,
        CONTAINER_LONG, AUDIO, SIGN, BEGINNING_EMAIL_TO_BINDER, BEGINNING_ADD_MEMBERS, JOIN_MEET, PLAY_MEET_RECORDING,
        BEGINNING_ADD_SERVICE, BEGINNING_EDIT, ALL_PINNED_ITEMS, CANCEL_UPLOADING, MXBUTTON, SAVE_CONTACT,
        INITIATE_AUDIO_CALL
    }

    public interface Listener {
        void onFeedAction(FeedAction action, ChatItemVo chatItem, View view, Object data);

        void onPlayCompleted(ChatItemVo chatItem);

        void refreshFeedItem(ChatItemVo chatItem);

        void showFeedItem(FeedItem feedItem);
    }

    /**
     * The views of one row, kept as the row's tag (and under R.id.tag_key_2).
     */
    public static class ChatItemHolder {
        public ImageView imageView;
        public ProgressBar progressBar;
        public FlowView flowView;
        TextView nameView;
        TextView textView;
        TextView timeView;
        View saveView;
        ViewGroup buttonsView;
    }

    /**
     * Adapter view types; they must stay within 0 to getViewTypeCount() - 1, which is 0 to 2, or
     * ListView recycling fails.
     */
    private static final int ROW_MESSAGE = 0;
    private static final int ROW_EVENT = 1;
    private static final int ROW_NEW_LINE = 2;

    protected final Context context;
    protected final ChatDataSource dataSource;
    /**
     * Rows in display order; a row's index here is both its ListView position and its item id.
     */
    protected final List<ChatItemVo> items = new ArrayList<>();
    protected final Binder chatBinder;
    protected ChatControllerImpl chatController;
    /** vCard parses still running, by the path they read */
    final Map<String, AsyncTask<String, Void, VCard>> tasks = new HashMap<>();
    /** the contact cards read, by feed id */
    private final Map<String, VCard> cards = new HashMap<>();
    private Listener listener;
    private Mode listMode = Mode.CHAT;
    private SelectMode selectMode = SelectMode.NONE;
    /** the latest time another member has read up to */
    private long readTime;
    /** when the current user joined the chat */
    private long joinedTime;

    public FeedListAdapter(Context context, ChatDataSource dataSource) {
        this.context = context;
        this.dataSource = dataSource;
        // A local Binder with only its object id set; BEGINNING_EDIT hands on its description.
        chatBinder = new Binder();
        chatBinder.setObjectId(dataSource.getBinderId());
        // The controller registered for this binder under the name "ChatController"; the cast
        // throws if an object of another type is registered there.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(dataSource.getBinderId(), "ChatController");
    }

    public void setChatListener(Listener listener) {
        this.listener = listener;
    }

    public void setListMode(Mode mode) {
        listMode = mode;
    }

    public void setSelectMode(SelectMode mode) {
        selectMode = mode;
    }

    public void setSyncState(BinderInteractorContract.SyncState state) {
        // Only a newer receipt from another member moves readTime, so it never goes back; null
        // states, states without a member and own receipts are ignored. Example: with readTime
        // 1000, a receipt at 900 does nothing, and one at 1500 sets 1500 and redraws.
        if (state != null && state.member != null && !state.member.isMyself() && state.timestamp > readTime) {
            readTime = state.timestamp;
            notifyDataSetChanged();
        }
    }

    public void setTimestamp(long joinedTime) {
        // The lower bound for read marks in bindView; own messages older than this time are never
        // marked.
        this.joinedTime = joinedTime;
        notifyDataSetChanged();
    }

    public void clear() {
        // None of the list changes notify the ListView; a later notifyItemsChanged or
        // notifyDataSetChanged is what redraws.
        items.clear();
    }

    public void add(ChatItemVo item) {
        items.add(item);
    }

    public void insert(ChatItemVo item, int index) {
        items.add(index, item);
    }

    public void remove(ChatItemVo item) {
        items.remove(item);
    }

    public void notifyItemsChanged() {
        updateShowingObjects();
    }

    public void updateShowingObjects() {
        notifyDataSetChanged();
    }

    public ChatItemVo findItem(ChatItemVo item) {
        // Matches by equals, so an equal but distinct ChatItemVo returns the listed instance; a
        // null or unlisted item gives null.
        int index = item == null ? -1 : items.indexOf(item);
        return index < 0 ? null : items.get(index);
    }

    /**
     * Selects the row of the given feed, and only that one.
     */
    public void updateItem(BaseEntity feed) {
        // Every row is visited, so an earlier selection is cleared; a feed that matches no row
        // leaves all rows NORMAL.
        for (ChatItemVo item : items) {
            item.getState().setStatus(item.getFeed().equals(feed) ? ChatItemStatus.SELECTED : ChatItemStatus.NORMAL);
        }
        notifyDataSetChanged();
    }

    /**
     * The position of the new-message line, or -1.
     */
    public int getFirstUnreadPosition() {
        // Returns the first such row only; a list with none gives -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getViewType() == 16) {
                return i;
            }
        }
        return -1;
    }

    public void release() {
        // Cancels every running parse, allowing interruption, empties the map, then drops the
        // listener so taps on rows still shown are ignored by fire.
        for (AsyncTask<String, Void, VCard> task : tasks.values()) {
            task.cancel(true);
        }
        tasks.clear();
        listener = null;
    }

    void bindContact(ChatItemHolder holder, ChatItemVo item, VCard card) {
        // The card is cached even when null, so the next bind of this row takes the cached branch
        // instead of downloading again.
        cards.put(item.getFeed().getId(), card);
        // The name is shown only when the card carries a formatted name; either way the save
        // control is shown below with the card as its tag.
        if (holder.textView != null && card != null && card.getFormattedName() != null) {
            holder.textView.setText(card.getFormattedName().getValue());
            holder.textView.setTag(R.id.tag_key_2, card);
        }
        if (holder.saveView != null) {
            holder.saveView.setTag(R.id.tag_key_2, card);
            holder.saveView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChatItemVo getItem(int position) {
        // Out-of-range positions give null rather than throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a row is inserted or removed before them.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView hands back a convertView inflated for the same view type, so its holder tag
        // always matches the layout.
        View view = convertView != null ? convertView : newView(parent, getItemViewType(position));
        bindView(view, position);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        ChatItemVo item = getItem(position);
        // The new-message line is checked first; any other row is a message exactly when its feed
        // has a board comment.
        if (item.getViewType() == 16) {
            return ROW_NEW_LINE;
        }
        return item.getFeed().getBoardComment() != null ? ROW_MESSAGE : ROW_EVENT;
    }

    private View newView(ViewGroup parent, int viewType) {
        int layout = viewType == ROW_MESSAGE ? R.layout.mx_chat_item_message
                : viewType == ROW_EVENT ? R.layout.mx_chat_item_event : R.layout.mx_chat_item_new_line;
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        ChatItemHolder holder = new ChatItemHolder();
        holder.imageView = view.findViewById(R.id.iv_chat_avatar);
        holder.progressBar = view.findViewById(R.id.pb_chat_item);
        holder.nameView = view.findViewById(R.id.tv_chat_name);
        holder.textView = view.findViewById(R.id.tv_chat_text);
        holder.timeView = view.findViewById(R.id.tv_chat_time);
        holder.saveView = view.findViewById(R.id.btn_save_contact);
        holder.buttonsView = view.findViewById(R.id.layout_bot_buttons);
        // The holder is kept both as the plain tag, which bindView reads, and under tag_key_2.
        view.setTag(holder);
        view.setTag(R.id.tag_key_2, holder);
        return view;
    }

    private void bindView(View view, int position) {
        final ChatItemVo item = getItem(position);
        final ChatItemHolder holder = (ChatItemHolder) view.getTag();
        FeedItem feed = item.getFeed();
        // Set before the new-message line returns, so that row shows selection too.
        view.setActivated(item.getState().getStatus() == ChatItemStatus.SELECTED);
        if (getItemViewType(position) == ROW_NEW_LINE) {
            return;
        }
        if (getItemViewType(position) == ROW_EVENT) {
            // Type 100 always takes the subtitle. Otherwise the data source's title is kept unless
            // empty, and then only the first entity present in this order names the row: to-do,
            // file, signature file, transaction, meeting (view type 9). Example: an empty title on
            // a feed with both a to-do and a file shows the to-do's name.
            String title = dataSource.getEntityTitle(feed);
            if (feed.getFeedType() == 100) {
                title = dataSource.getEntitySubtitle(feed);
            } else if (TextUtils.isEmpty(title) && feed.getTodo() != null) {
                title = feed.getTodo().getName();
            } else if (TextUtils.isEmpty(title) && feed.getFile() != null) {
                title = feed.getFileDisplayName();
            } else if (TextUtils.isEmpty(title) && feed.getSignatureFile() != null) {
                title = feed.getSignatureFile().getName();
            } else if (TextUtils.isEmpty(title) && feed.getTransaction() != null) {
                title = feed.getTransaction().getTitle();
            } else if (TextUtils.isEmpty(title) && item.getViewType() == 9) {
                title = ChatItemUtils.getMeetInfo(feed);
            }
            holder.textView.setText(title);
            // An empty title hides the text view rather than leaving a blank line.
            holder.textView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            // the beginning of the chat offers its helpers
            view.findViewById(R.id.layout_beginning).setVisibility(feed.getFeedType() == 100 ? View.VISIBLE : View.GONE);
            // Wired on every event row, but the layout holding them is visible only for type 100.
            fireOnClick(view.findViewById(R.id.tv_beginning_email), FeedAction.BEGINNING_EMAIL_TO_BINDER, item, null);
            fireOnClick(view.findViewById(R.id.tv_beginning_add_members), FeedAction.BEGINNING_ADD_MEMBERS, item, null);
            fireOnClick(view.findViewById(R.id.tv_beginning_add_service), FeedAction.BEGINNING_ADD_SERVICE, item, null);
            fireOnClick(view.findViewById(R.id.tv_beginning_edit), FeedAction.BEGINNING_EDIT, item, chatBinder.getDescription());
            // a file opens at its pages; a contact card shows its details, and its card is read
            // for the row, which then offers to save it
            FileEntity file = feed.getFile();
            // Case-insensitive, so both "card.vcf" and "Card.VCF" count as contacts.
            final boolean contact = file != null && StringUtils.endsWithIgnoreCase(file.getName(), ".vcf");
            // Set or cleared on each bind so a recycled row does not keep the listener of an
            // earlier file.
            holder.textView.setOnClickListener(file == null ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fire(contact ? FeedAction.SHOW_CONTACT_DETAILS : FeedAction.PAGE, item, v, null);
                }
            });
            // a to-do opens at its details, a signature file at its signing, a transaction at its
            // details; a meeting is joined, or its recording (804) played
            if (feed.getTodo() != null) {
                fireOnClick(holder.textView, FeedAction.TODO, item, feed.getTodo());
            } else if (item.getViewType() == 22) {
                fireOnClick(holder.textView, FeedAction.SIGN, item, null);
            } else if (item.getViewType() == 29) {
                fireOnClick(holder.textView, FeedAction.FLOW, item, null);
            } else if (item.getViewType() == 9) {
                // Type 804 plays the recording; any other meeting feed joins.
                fireOnClick(holder.textView, feed.getFeedType() == 804 ? FeedAction.PLAY_MEET_RECORDING : FeedAction.JOIN_MEET, item, null);
            }
            // Hidden on each bind; only bindContact shows it again, once a card is known.
            holder.saveView.setVisibility(View.GONE);
            fireOnClick(holder.saveView, FeedAction.SAVE_CONTACT, item, null);
            // A cached card, even a null one, is bound directly; otherwise a download starts only
            // while the item is not marked loaded, each under a new random key.
            if (contact && cards.containsKey(feed.getId())) {
                bindContact(holder, item, cards.get(feed.getId()));
            } else if (contact && !item.isLoaded()) {
                // An attachment carrying the file's object id and id, for the listener that
                // handles the downloaded card.
                Attachment2 attachment = new Attachment2();
                attachment.setObjectId(file.getObjectId());
                attachment.setId(file.getId());
                file.downloadFile("file", UUID.randomUUID().toString(), new ResourceDownloadCallback("file",
                        new ContactAttachmentListener(this, attachment, item, holder)));
            }
            // Set after the click handling so every event row, contact or not, offers the
            // long-press action.
            holder.textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    fire(FeedAction.CONTAINER_LONG, item, v, null);
                    return true;
                }
            });
            return;
        }
        // Message rows: own messages align to the end with no avatar or name, others to the start
        // with both.
        boolean mine = item.isMine();
        ((LinearLayout) view).setGravity(mine ? Gravity.END : Gravity.START);
        holder.imageView.setVisibility(mine ? View.GONE : View.VISIBLE);
        holder.nameView.setVisibility(mine ? View.GONE : View.VISIBLE);
        holder.nameView.setText(feed.getActor().getName());
        PostEntity comment = feed.getBoardComment();
        // A deleted comment keeps its bubble with empty text.
        holder.textView.setText(comment.isDeleted() ? "" : comment.getText());
        String time = DateUtils.formatDateTime(context, feed.getTimestamp(), DateUtils.FORMAT_SHOW_TIME);
        // the own messages another member has read are marked so
        if (mine && feed.getTimestamp() <= readTime && feed.getTimestamp() >= joinedTime) {
            time = context.getString(R.string.chat_read_at, time);
        }
        holder.timeView.setText(time);
        // The spinner shows while the item is still pending.
        holder.progressBar.setVisibility(item.isPending() ? View.VISIBLE : View.GONE);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fire(FeedAction.AVATAR, item, v, null);
            }
        });
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fire(FeedAction.AVATAR_LONG, item, v, null);
                return true;
            }
        });
        // Only comments with media get a tap handler; null clears one left on a recycled row.
        holder.textView.setOnClickListener(comment.hasMedia() ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fire(FeedAction.AUDIO, item, v, null);
            }
        } : null);
        holder.textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fire(FeedAction.CONTAINER_LONG, item, v, null);
                return true;
            }
        });
        // a bot's message offers its buttons; each carries its type, the bot, its name and data
        holder.buttonsView.removeAllViews();
        for (String id : feed.getStringList("buttons")) {
            // Each button id names an entity in the feed's object, from which its type, name and
            // data are read.
            BaseEntity action = new BaseEntity(feed.getObjectId(), id);
            Button button = new Button(context);
            button.setText(action.getString("name"));
            button.setTag(R.id.tag_key_1, action.getString("type"));
            // Null when the feed has no bot.
            button.setTag(R.id.tag_key_2, feed.getBot() == null ? null : feed.getBot().getId());
            button.setTag(R.id.tag_key_3, action.getString("name"));
            button.setTag(R.id.tag_key_4, action.getString("data"));
            fireOnClick(button, FeedAction.MXBUTTON, item, null);
            holder.buttonsView.addView(button);
        }
    }

    /**
     * The action, item and data are fixed at bind time; the tapped view is passed on when the
     * click comes.
     */
    private void fireOnClick(View view, final FeedAction action, final ChatItemVo item, final Object data) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fire(action, item, v, data);
            }
        });
    }

    private void fire(FeedAction action, ChatItemVo item, View view, Object data) {
        // After release, or before a listener is set, taps are dropped.
        if (listener != null) {
            listener.onFeedAction(action, item, view, data);
        }
    }
}
