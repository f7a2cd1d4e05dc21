package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.common.util.ListUtils;
import com.belrazo.binder.core.adapter.AutoCompleteAdapter;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.select.ForwardBinderFragment;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.mepsdk.util.ClipboardUtil;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.emoji.EmojiGridPanel;
import com.belrazo.binder.ui.emoji.EmojiKeyboard;
import com.belrazo.binder.ui.flow.FlowPanel;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.util.ChatItemUtils;
import com.belrazo.binder.ui.util.ChatLinkUtils;
import com.belrazo.binder.ui.util.ChatMessageUtils;
import com.belrazo.binder.ui.util.ClipboardHelper;
import com.belrazo.binder.ui.util.MentionUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.binder.ui.widget.ComposeBar;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * Chatting fragment.
 */

public class ChatFragment extends BaseFragment2<ChatView> implements
        ChatView2,
        View.OnClickListener,
        View.OnFocusChangeListener,
        FeedListAdapter.OnFeedItemListener,
        View.OnTouchListener,
        FlowPanel.OnFlowPanelListener,
        EmojiGridPanel.OnEmojiClickListener,
        EmojiKeyboard.OnKeyboardActionListener,
        PendingClientViewHolder.PendingClientActionListener,
        AcdStatusController.RoutingListener {

    ListView listView;

    private TextView recordTimer;
    private View contentView;

    private ComposeBar composeBar;

    private ChatConfig chatConfig;
    private int inputMode = 2;

    private FlexibleRichTextView richTextView2;
    private EmojiconAutoMentionedTextView messageInput;
    private AutoCompleteAdapter autoCompleteAdapter;
    private ImageView avatarView;
    private boolean isRecording;
    /**
     * Separate from isRecording. The timer ticks check this flag, while the what 3 and 4 messages
     * reset isRecording.
     */
    private boolean recording;

    private LinearLayout actionLayout;
    private ChatItemVo selectedItem = null;
    private FileEntity currentEntity = null;
    private BinderPage selectedEntity = null;
    private RelativeLayout animationContainer;
    private BrandingImageButton brandingButton;
    private UserBinder currentBinder2;

    private FeedItem currentBinder = null;

    private String originalText = null;

    private boolean pendingRefresh = false;

    private TextView emptyText;
    private boolean cancelled = false;

    private boolean busy = false;
    private boolean bottomAnchored = false;

    private FlowPanel flowHelper;
    private FeedItem selectedFeed = null;
    
    private long recordStartTime = 0;
    private boolean isSharing = false;

    private TextView titleText;
    private int count = 0;
    private boolean jumpedToLatest = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            long now;
            switch (message.what) {
            case 0:
                now = System.currentTimeMillis();
                // The start time is taken on the first tick, so the first tick shows a duration of
                // 0. recordStartTime must be 0 again before the next recording, or the duration
                // carries over.
                if (recordStartTime == 0) {
                    recordStartTime = now;
                }
                long duration = now - recordStartTime;
                // With ticks about 200 ms apart, recording stops on the first tick at or past 59.8
                // s, so it ends by roughly 60 s. Past the limit the compose bar is hidden only for
                // the non-default style, before recording stops.
                if (duration >= 59800) {
                    if (!isDefaultStyle()) {
                        composeBar.hide();
                    }
                    stopRecording();
                } else {
                    // The tick re-posts itself only while recording is set. Once recording is
                    // cleared, the next tick ends the loop without touching the timer text.
                    if (recording) {
                        if (isDefaultStyle()) {
                            if (recordTimer != null) {
                                recordTimer.setText(c.a.a.a.a.g.a.d(
                                        duration, "m:ss"));
                            }
                        }

                        handler.sendMessageDelayed(handler
                                .obtainMessage(0), 200);
                    }
                }
                break;
            case 2:
                presenter.setTyping(true);
                break;
            case 3:
                // Drops any other queued what 3 messages, so several posts reset the state only
                // once.
                handler.removeMessages(3);
                isRecording = false;
                cancelled = false;
                busy = false;
                if (!isRecording && !cancelled) {
                    onModeToggled(false);
                }
                break;
            case 4:
                // Drops duplicate what 4 messages first. If cancelled is set, it returns and
                // leaves the recording flags and mode untouched.
                handler.removeMessages(4);
                if (cancelled) {
                    return;
                }

                // Recording is stopped before the flags reset and the mode toggles off, so the
                // toggle never runs while still recording.
                if (recording) {
                    stopRecording();
                }

                isRecording = false;
                cancelled = false;
                busy = false;
                onModeToggled(false);

                break;
            default:
                break;
            }
        }
    };

    private void clearReply() {
        // With no reply target, this returns at once. The input text, recording mode and keyboard
        // stay as they are.
        if (currentBinder == null) {
            return;
        }

        setRecordingMode(false);
        updateInputVisibility(false);

        currentBinder = null;
        originalText = null;

        // clear all text
        if (messageInput != null) {
            messageInput.setText("");
        }

        // This needs a host activity. The keyboard is hidden using the content view's window
        // token.
        InputMethodManager imm = (InputMethodManager) getHostActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getHostActivity().findViewById(
                android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Inserts a "@" followed by the display name of @param feedItem into the EditText control
     * and shows the keyboard.
     */
    private void insertMention(FeedItem feedItem) {
        if (messageInput == null || feedItem == null || TextUtils.isEmpty(ChatItemUtils.getDisplayName(feedItem)))
            return;
        // clear reply data before insert mention text
        clearReply();
        // make string of mention-username
        boolean isMyMessage = (feedItem.getActor2() != null) && currentBinder2.isInbox() && feedItem.getActor2().isOwner();
        String mentionName = String.format("@%s", isMyMessage ? SessionManager.getInstance().getUserManager().getCurrentUser().getName() : ChatItemUtils.getDisplayName(feedItem).trim());
        // insert mention-username in right place
        int positionStart = messageInput.getSelectionStart();
        Editable editable = messageInput.getText();
        // A space goes before the mention only when the cursor is past the start. For example "hi"
        // with the cursor at 2 becomes "hi @Ann ", and at 0 it becomes "@Ann ".
        editable.insert(positionStart, positionStart > 0 ? String.format(" %s ", mentionName) : String.format("%s ", mentionName));
        // update cursor position after insertion
        if (!TextUtils.isEmpty(editable)) {
            // The cursor goes to the end of the whole text, not to just after the inserted
            // mention.
            Selection.setSelection(editable, editable.length());
        }
        // Show keyboard after delay, it require anyway some time to open keyboard and if immediately focus then keyboard may not show
        messageInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageInput.requestFocus();
                UiUtils.showKeyboard(messageInput.getContext(), messageInput);
            }
        }, 200);
    }

    private void handleContextMenu(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Positions outside the adapter's item count are ignored, because getItemAtPosition would
        // throw for them.
        if (info.position < 0 || info.position >= getTotalItemCount()) {
            Log.i("chat_fragment",
                    "java.lang.IndexOutOfBoundsException  return");
            return;
        }
        ChatItemVo item2 = (ChatItemVo) listView.getItemAtPosition(info.position);
        if (item2 == null) {
            return;
        }
        FeedItem feedItem = item2.getFeed();
        switch (item.getItemId()) {
        case 100: {
            String content;
            // For view type 7, the meet info is copied. For other types, the plain text of the
            // feed comment is copied.
            if (item2.getViewType() == 7) {
                content = ChatItemUtils.getMeetInfo(feedItem);
            } else {
                content = ChatMessageUtils.getPlainText(ChatItemUtils.getFeedComment(feedItem));
            }
            ClipboardHelper.copyText(getHostActivity(), content);
            break;
        }
        case 101: {
            // With delete messages enabled, the delete dialog is shown. Otherwise, a message with
            // replies asks before deleting them, and one without replies is unpinned.
            if (FeatureConfig.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                showDeleteMessageDialog(feedItem);
            } else {
                //if this chat message is reply,which means there has some chat comments attached.
                if (ChatItemUtils.getCommentCount(feedItem) > 0) {
                    showDeleteCommentDialog(feedItem);
                } else {
                    if (presenter != null) {
                        presenter.setFeedPinned(feedItem, false);
                    }
                }
            }
            break;
        }
        case 102:
            openFeedItem(item2, true);
            break;
        case 103: {
            BinderComment comment = feedItem.getComment();
            if (comment == null) {
                break;
            }
            // Rich text is forwarded when present, otherwise the plain text. The current binder is
            // not offered as a target.
            String content = !TextUtils.isEmpty(comment.getRichText()) ? comment.getRichText() : comment.getText();
            Bundle b = new Bundle();
            b.putBoolean("show_create_binder",
                    FeatureConfig.getInstance()
                            .getBoolean(R.bool.enable_create_binder));
            b.putBoolean("show_current_binder",
                    false);
            b.putString("data", content);
            b.putInt("action_id", 114);
            UiUtils.startFragment(getHostActivity(), ActivityRegistry.getActivityClass(8),
                    ForwardBinderFragment.class.getName(), b,
                    "forward_binder_fragment");
            break;
        }
        case 104: {
            BinderComment comment = feedItem.getComment();
            if (comment == null) {
                break;
            }
            String text = comment.getText();
            if (!TextUtils.isEmpty(text)) {
                if (presenter != null) {
                    // Mentions are resolved against the autocomplete adapter's items, so that
                    // adapter must be set here.
                    presenter.sendTextMessage(text, null,
                            MentionUtils.getMentionedUsers(text, autoCompleteAdapter.getItems()));
                }
            }
            break;
        }
        case 105: {
            if (FeatureConfig.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                showDeleteMessageDialog(feedItem);
                break;
            }
            if (feedItem != null && presenter != null) {
                presenter.setFeedPinned(feedItem, false);
            }
            // The flow panel is closed only when it is showing this same item.
            if (flowHelper != null && flowHelper.isShowingItem(item2)) {
                hideFlowPanel();
            }
            break;
        }
        case 106: {
            if (feedItem == null) {
                break;
            }
            BinderTodo todo = feedItem.getTodo();
            if (todo == null) {
                break;
            }
            ClipboardHelper.copyText(getHostActivity(), todo.getName());
            break;
        }
        case 107: {
            if (feedItem == null) {
                break;
            }
            final BinderTodo todoItem = feedItem.getTodo();
            if (todoItem == null) {
                break;
            }
            showForwardBinder(todoItem);
            break;
        }
        case 108:
            showDeleteToDoDialog(feedItem, "delete_todo_dlg");
            break;
        case 110: {
            if (feedItem == null) {
                break;
            }
            toggleFavorite(feedItem);
            break;
        }
        case 111:
            editFeedItem(item2, feedItem.getComment());
            break;
        case 112: {
            if (presenter != null) {
                presenter.setReminderDone(feedItem.getReminder(), true);
            }
            break;
        }
        case 113: {
            if (item2.getViewType() == 9) {
                UserBinder meet = feedItem.getMeet();
                // For view type 9, feed type 804 goes to the presenter with the meet and its
                // session. Other meets copy their URL, and an empty URL copies nothing.
                if (item2.getFeed().getFeedType() == 804) {
                    presenter.onItemInserted(item2.getFeed(), meet, feedItem.getMeetSession());
                } else if (meet != null) {
                    String meetUrl = meet.getMeetUrl();
                    if (!TextUtils.isEmpty(meetUrl)) {
                        ClipboardUtil.copyToClipboard(getContext(), meetUrl);
                    }
                }
            } else if (item2.isAttachment()) {
                applyMessageAction(feedItem, feedItem.getAttachment());
            } else {
                forwardResource(feedItem.getFile());
            }
            break;
        }
        case 114:
            // The list item is the action target here. Both entity fields are cleared so
            // showFileActions acts on the item.
            selectedItem = item2;
            currentEntity = null;
            selectedEntity = null;
            showFileActions();
            break;
        case 115: {
            ChatLinkUtils.openLink(feedItem.getPage());
            break;
        }
        case 116: {
            if (presenter != null) {
                presenter.setReminderDone(feedItem.getReminder(), false);
            }
            break;
        }
        case 117: {
            List<FileEntity> files = new ArrayList<>();
            List<BinderPage> pages = feedItem.getPages();
            // Pages take priority, and only the first page's file is used. Without pages, the
            // attachment's file is used, and without an attachment, all of the feed's files.
            if (ListUtils.isEmpty(pages)) {
                Attachment2 attach = feedItem.getAttachment();
                if (attach != null) {
                    files.add(attach.getFile());
                } else {
                    files.addAll(feedItem.getFiles());
                }
            } else {
                files.add(pages.get(0)
                        .getFile());
            }
            copyFeedToBinder(feedItem, files, pages);
            break;
        }
        case 118:
            showFeedDetail(feedItem);
            break;
        case 119: {
            // With delete messages enabled, this asks before deleting the chat reply. Otherwise,
            // the feed menu is shown.
            if (FeatureConfig.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                showDeleteReplyDialog(feedItem, "delete_chat_reply_dlg");
            } else {
                if (feedItem != null && presenter != null) {
                    presenter.showFeedMenu(feedItem);
                }
            }
            break;
        }
        case 120:
            showDeleteFileDialog(feedItem, "delete_flow_attachment_dlg");
            break;
        case 121:
            editFeedItem(item2, ChatItemUtils.getFeedComment(feedItem));
            break;
        case 122:
            editFeedItem(item2, feedItem.getTodoComment());
            break;
        case 123:
            editFeedItem(item2, feedItem.getSignatureComment());
            break;
        case 124: {
            // With delete messages enabled, this asks before deleting the page reply. Otherwise,
            // the presenter is told the feed changed.
            if (FeatureConfig.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                showDeleteReplyDialog(feedItem, "delete_page_reply_dlg");
            } else {
                if (feedItem != null && presenter != null) {
                    presenter.onFeedUpdated(feedItem);
                }
            }
            break;
        }
        case 125:
            editFeedItem(item2, feedItem.getMeetComment());
            break;
        case 126: {
            if (FeatureConfig.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                showDeleteReplyDialog(feedItem, "delete_todo_reply_dlg");
            } else {
                if (feedItem != null && presenter != null) {
                    presenter.deleteTodoReply(feedItem);
                }
            }
            break;
        }
        case 127: {
            showDeleteFileDialog(feedItem, "delete_todo_attachment_dlg");
            break;
        }
        case 128: {
            List<FileEntity> files = new ArrayList<>();
            ArrayList<BinderPage> pages = new ArrayList<>();
            // Each page is added by its file, so pages stay empty and everything is copied as
            // files.
            for (BaseEntity entity : feedItem.getPageObjects().getObjects()) {
                if (entity instanceof FileEntity) {
                    files.add((FileEntity) entity);
                } else if (entity instanceof BinderPage) {
                    files.add(((BinderPage) entity).getFile());
                }
            }
            copyFeedToBinder(feedItem, files, pages);
            break;
        }
        case 129: {
            List<FileEntity> files = new ArrayList<>();
            List<BinderPage> pages = new ArrayList<>();
            for (BaseEntity entity : feedItem.getTodoObjects().getObjects()) {
                if (entity instanceof FileEntity) {
                    // Files and pages are collected separately here, unlike the page-object copy,
                    // which turns each page into its file.
                    files.add((FileEntity) entity);
                } else if (entity instanceof BinderPage) {
                    pages.add((BinderPage) entity);
                }
            }
            copyFeedToBinder(feedItem, files, pages);
            break;
        }
        case 130: {
            List<FileEntity> files = new ArrayList<>();
            for (BaseEntity entity : feedItem.getPageObjects().getObjects()) {
                if (entity instanceof FileEntity) {
                    files.add((FileEntity) entity);
                } else if (entity instanceof BinderPage) {
                    files.add(((BinderPage) entity).getFile());
                }
            }
            forwardResource(files.get(0));
            break;
        }
        case 131: {
            List<FileEntity> files = new ArrayList<>();
            for (BaseEntity entity : feedItem.getTodoObjects().getObjects()) {
                if (entity instanceof FileEntity) {
                    files.add((FileEntity) entity);
                }
            }
            forwardResource(files.get(0));
            break;
        }
        case 132: {
            List<FileEntity> files = new ArrayList<>();
            List<BinderPage> pages = new ArrayList<>();
            for (BaseEntity entity : feedItem.getPageObjects().getObjects()) {
                if (entity instanceof FileEntity) {
                    files.add((FileEntity) entity);
                } else if (entity instanceof BinderPage) {
                    pages.add((BinderPage) entity);
                }
            }
            // A file takes priority over a page, and only the first of either is used.
            // selectedItem is cleared so the entity becomes the action target.
            if (!files.isEmpty()) {
                currentEntity = files.get(0);
            } else if (!pages.isEmpty()) {
                selectedEntity = pages.get(0);
            }
            selectedItem = null;
            showFileActions();
            break;
        }
        case 133: {
            List<FileEntity> files = new ArrayList<>();
            List<BinderPage> pages = new ArrayList<>();
            for (BaseEntity entity : feedItem.getTodoObjects().getObjects()) {
                if (entity instanceof FileEntity) {
                    files.add((FileEntity) entity);
                } else if (entity instanceof BinderPage) {
                    pages.add((BinderPage) entity);
                }
            }
            if (!files.isEmpty()) {
                currentEntity = files.get(0);
            } else if (!pages.isEmpty()) {
                selectedEntity = pages.get(0);
            }
            selectedItem = null;
            showFileActions();
            break;
        }
        case 134:
            showDeleteConversationDialog(feedItem);
            break;
        case 135: {
            showDeleteSignFileDialog(feedItem);
            break;
        }
        case 136:
            showDeleteFileDialog(feedItem, "delete_pages_dlg");
            break;
        case 137:
            showDeleteToDoDialog(feedItem, "delete_pure_todo_dlg");
            break;
        case 138:
            onTodoItemSelected(feedItem.getTodo());
            break;
        case 139:
            showAddTodoDialog(feedItem);
            break;
        case 140: {
            List<BinderPage> pages = feedItem.getPages();
            FileEntity file;
            // This picks a single file in the same order as copying: first page, then attachment,
            // then the first of the feed's files.
            if (ListUtils.isEmpty(pages)) {
                Attachment2 attach = feedItem.getAttachment();
                if (attach != null) {
                    file = attach.getFile();
                } else {
                    file = feedItem.getFiles()
                            .get(0);
                }
            } else {
                file = pages.get(0)
                        .getFile();
            }

            moveFileToFolder(file);
            break;
        }
        case 141: {
            if (feedItem == null) {
                break;
            }
            if (actionLayout != null) {
                // The action bar is hidden and a refresh is marked pending before the feed is
                // marked read.
                actionLayout.setVisibility(View.GONE);
                pendingRefresh = true;
            }
            if (presenter != null) {
                presenter.markFeedRead(feedItem);
            }
            break;
        }
        case 142:
            if (feedItem != null) {
                BinderPage page = feedItem.getPage();
                // A feed with no page is only logged, and nothing opens.
                if (page != null) {
                    Log.d("chat_fragment", "MENU_ID_EDITABLE_BY: open editable by page");
                    startActivity(EditableByActivity.createIntent(getContext(), page));
                } else {
                    Log.w("chat_fragment", "MENU_ID_EDITABLE_BY: invalid page!");
                }
            }
            break;
        case 143: {
            boolean empty = true;
            String type = "";
            String id;
            int viewType = item2.getViewType();
            // Each view type maps to the object whose note or description is edited. Types 8, 5,
            // 10, 7, 12 and 28 all edit the feed's file.
            if (viewType == 1) {
                empty = TextUtils.isEmpty(feedItem.getComment().getOriginalText());
                id = feedItem.getComment().getId();
                type = "comment";
            } else if (viewType == 8 ||
                    viewType == 5 ||
                    viewType == 10 ||
                    viewType == 7 ||
                    viewType == 12 ||
                    viewType == 28) {
                empty = TextUtils.isEmpty(feedItem.getFile().getNote());
                id = feedItem.getFile().getId();
                type = "file";
            } else if (viewType == 11) {
                empty = TextUtils.isEmpty(feedItem.getTodo().getDescription());
                id = feedItem.getTodo().getId();
                type = "todo";
            } else if (viewType == 29) {
                empty = TextUtils.isEmpty(feedItem.getTransaction().getDescription());
                id = feedItem.getTransaction().getId();
                type = "transaction";
            } else if (viewType == 22) {
                empty = TextUtils.isEmpty(feedItem.getSignature().getNote());
                id = feedItem.getSignature().getId();
                type = "signature";
            } else {
                // Other view types reach the dialog with an empty type and id, and with empty
                // still true.
                id = "";
            }
            presenter.showEditDialog(type, id, empty);

            break;
        }
        default:
            break;
        }
    }
}
