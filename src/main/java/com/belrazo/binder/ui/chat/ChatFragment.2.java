package com.belrazo.binder.ui.chat;

import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.model.entity.Attachment;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TransactionEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.emoji.EmojiBoard;
import com.belrazo.binder.ui.emoji.EmojiPicker;
import com.belrazo.binder.ui.flow.FlowPanel;
import com.belrazo.binder.ui.util.AttachmentUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.ChatItemUtils;
import com.belrazo.binder.ui.util.ChatLinkUtils;
import com.belrazo.binder.ui.util.ChatMenuPermissions;
import com.belrazo.binder.ui.util.ChatMessageUtils;
import com.belrazo.binder.ui.util.FileHelper;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.binder.ui.widget.ComposeBar;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.util.Log;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat screen fragment. Long-press menus for feed rows are built by contextMenuListener.
 */
public class ChatFragment extends BaseFragment2<ChatView> implements ChatView2, View.OnClickListener, View.OnFocusChangeListener, FeedListAdapter.Listener, View.OnTouchListener, FlowPanel.Listener, EmojiBoard.Listener, EmojiPicker.Listener, PendingClientViewHolder.PendingClientActionListener, AcdStatusController.RoutingListener {
    private View anchorView;
    private View overlayView;
    private LinearLayout bottomPanel;
    private int inputMode = 2;
    private float density;
    private boolean isRefreshing;
    private ProgressBar progressBar;
    private ImageView recordIcon;
    private Button sendButton;
    private View bottomBar;
    private ComposeBar composeBar;
    private MXActionBanner actionBanner;
    private ChatConfig chatConfig;
    private LinearLayout chatFragmentLayout;
    private TextView titleView;
    private ImageView avatarView;
    private TextView dateText2;
    private RelativeLayout animationContainer;
    private BrandingImageButton brandingButton;
    private View bannerView;
    private View headerView;
    private ChatClientPendingViewModel pendingViewModel;
    private FlexibleRichTextView richTextView2;
    private View contentView;
    ListView listView;
    private CommonDialog actionHelper;
    private Map<Member, Long> timestampMap = new HashMap<>();
    private long lastUpdateTime = 0;
    private BinderPage selectedPage = null;
    private FeedItem selectedFeed = null;
    private boolean isEditing;
    private boolean isSharing;
    private boolean hasPendingUpdate = false;
    /**
     * Builds the long-press menu for a feed row. Every item goes into group 1 with order 0, so
     * entries appear in the order of the add calls below. View types not matched by any branch get
     * only what the superclass adds.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            // No entries at all are added during a refresh, not even the superclass ones.
            if (isRefreshing) {
                return;
            }
            ChatFragment.super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The position comes from the list adapter, so this cast assumes the menu is
            // registered on listView.
            ChatItemVo item = (ChatItemVo) listView.getItemAtPosition(info.position);
            // Returning here leaves only the superclass entries and skips clearReply.
            if (item == null) return;

            // clear quick reply because we now have selected a feed entry.
            clearReply();

            final int viewType = item.getViewType();
            FeedItem feedItem = item.getFeedItem();
            final int feedType = feedItem.getFeedType();
            // This is the bookmark state of the flow (binderInfo) and drives items 112/116. It is
            // separate from the feed's own favorite state read below, which drives item 110. Both
            // use the same Bookmark and Remove bookmark labels.
            boolean isBMed = false;
            BinderInfo binderInfo = feedItem.getFlow();
            if (binderInfo != null && binderInfo.isBookmarked()) {
                isBMed = true;
            }

            boolean isBookmarked = feedItem.isFavorite();
            ChatMenuPermissions permissions = new ChatMenuPermissions(feedItem.getUserboardRef(), ((ChatView) view).getBinder());
            // Each limit comes from chatConfig, which may be null at this point (see the check
            // below). Message edit, message delete and file delete each use their own limit.
            boolean hasEditPerm = ChatItemUtils.isWithinTimeLimit(feedItem, BinderUtils.getEditTimeLimit(chatConfig));
            boolean hasDeletePerm = ChatItemUtils.isWithinTimeLimit(feedItem, BinderUtils.getDeleteTimeLimit(chatConfig));
            boolean hasFileDeletePerm = ChatItemUtils.isWithinTimeLimit(feedItem, BinderUtils.getFileDeleteTimeLimit(chatConfig));
            boolean enableShowMenu = FeatureConfig.getInstance().isEnabled(R.bool.enable_show_menu_for_text_audio_massage);
            // A present ChatConfig overrides the feature-config default. When enableShowMenu ends
            // up false, view types 1 and 0 get no entries of their own.
            if (chatConfig != null) enableShowMenu = chatConfig.isMessageFeedMenuEnabled();
            if (viewType == 1) {
                if (enableShowMenu) {
                    if (binderInfo != null) {
                        if (permissions.canReplyMessage()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                        if (permissions.canBookmark()) {
                            if (isBMed) {
                                menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                            } else {
                                menu.add(1, 112, 0, getString(R.string.Bookmark));
                            }
                        }
                    }
                    if (permissions.canFavorite()) {
                        menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                    }
                    if (permissions.canCopyMessageTo()) {
                        menu.add(1, 103, 0, getString(R.string.Copy_to));
                    }
                    if (permissions.canCopy()) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }
                    // Item ids 110 (bookmark), 141 (Mark as Unread) and 143 (Pin) are shared
                    // across view types. The Pin or Unpin label is read from whichever entity the
                    // row carries: board comment, transaction, file, signature file or approval.
                    if (hasEditPerm && ChatItemUtils.isEditable(feedItem) && permissions.canEdit()) {
                        menu.add(1, 111, 0, getString(R.string.Edit));
                    }
                    if (permissions.canAddTodo()) {
                        menu.add(1, 104, 0, getString(R.string.Add_a_To_Do));
                    }
                    if (permissions.canPin()) {
                        // An empty pin counts as unpinned, so the label offers Pin.
                        menu.add(1, 143, 0, getString(TextUtils.isEmpty(feedItem.getBoardComment().getPin()) ? R.string.Pin : R.string.Unpin));
                    }
                    if (hasDeletePerm && ChatItemUtils.isDeletable(feedItem) && permissions.canDelete()) {
                        // The item id stays 101 whether the label reads Recall or Delete. Only the
                        // text follows enable_recall.
                        menu.add(1, 101, 0, getString(FeatureConfig.getInstance().isEnabled(R.bool.enable_recall) ? R.string.Recall : R.string.Delete));
                    }
                    // Mark as Unread is offered only for rows whose actor is someone else.
                    if (!feedItem.isActorMyself()) {
                        menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                    }
                }

            } else if (viewType == 0) {
                if (enableShowMenu) {
                    if (binderInfo != null) {
                        if (permissions.canReplyMessage()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                        if (permissions.canBookmark()) {
                            if (isBMed) {
                                menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                            } else {
                                menu.add(1, 112, 0, getString(R.string.Bookmark));
                            }
                        }
                    }
                    if (permissions.canFavorite()) {
                        menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                    }
                    if (hasDeletePerm && ChatItemUtils.isDeletable(feedItem) && permissions.canDelete()) {
                        // Same action as 101 above, but under its own id 105 for this view type.
                        menu.add(1, 105, 0, getString(FeatureConfig.getInstance().isEnabled(R.bool.enable_recall) ? R.string.Recall : R.string.Delete));
                    }
                    if (!feedItem.isActorMyself()) {
                        menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                    }
                }

            } else if (viewType == 24) {
                boolean isImage = false;
                if (ChatMessageUtils.isImage(ChatItemUtils.getPost(feedItem)))
                    isImage = true;
                // Feed types 102 and 260 use different delete ids, 119 and 124. Type 260 gets
                // nothing while pending. Mark as Unread below is still added for any feed type,
                // pending or not.
                if (feedType == 102) {
                    if (permissions.canFavorite()) {
                        if (binderInfo.getType() != 80)
                            menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                    }
                    if (!isImage && permissions.canCopy()) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }
                    if (!isImage && hasEditPerm && ChatItemUtils.isEditable(feedItem) && permissions.canEdit()) {
                        menu.add(1, 121, 0, getString(R.string.Edit));
                    }
                    if (hasDeletePerm && ChatItemUtils.isDeletable(feedItem) && permissions.canDelete()) {
                        menu.add(1, 119, 0, getString(R.string.Delete));
                    }
                } else if (feedType == 260 && !item.isPending()) {
                    if (permissions.canFavorite()) {
                        menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                    }
                    if (!isImage && permissions.canCopy()) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }
                    if (!isImage && hasEditPerm && ChatItemUtils.isEditable(feedItem) && permissions.canEdit()) {
                        menu.add(1, 121, 0, getString(R.string.Edit));
                    }
                    if (hasDeletePerm && ChatItemUtils.isDeletable(feedItem) && permissions.canDelete()) {
                        menu.add(1, 124, 0, getString(R.string.Delete));
                    }
                }
                if (!feedItem.isActorMyself()) {
                    menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                }
            } else if (viewType == 11) {
                // Pending rows get no entries. Rows without a transaction get none either.
                if (!item.isPending()) {

                    TransactionEntity transactionEntity = feedItem.getTransaction();
                    if (transactionEntity != null) {
                        if (permissions.canReply()) {
                            menu.add(1, 138, 0, getString(R.string.Reply));
                        }

                        // Bookmark and Mark as Unread are offered only for feed types 600 and 601.
                        // Pin is offered only for 600.
                        if (feedType == 600
                                || feedType == 601) {

                            if (permissions.canFavorite()) {
                                menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                            }
                        }

                        // Copy to and Delete are offered only while the transaction is not
                        // completed.
                        if (!transactionEntity.isCompleted()) {
                            if (permissions.canCopyTo()) {
                                menu.add(1, 107, 0, getString(R.string.Copy_to));
                            }
                        }

                        if (permissions.canPin() && feedType == 600) {
                            menu.add(1, 143, 0, getString(TextUtils.isEmpty(transactionEntity.getPin()) ? R.string.Pin : R.string.Unpin));
                        }

                        if (!transactionEntity.isCompleted()) {
                            if (permissions.canDelete()) {
                                menu.add(1, 108, 0, getString(R.string.Delete));
                            }
                        }
                        if (feedType == 600 || feedType == 601) {
                            if (!feedItem.isActorMyself()) {
                                menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                            }
                        }
                    }
                }
            } else if (viewType == 8 ||
                    viewType == 5 ||
                    viewType == 10 ||
                    viewType == 7 ||
                    viewType == 12 ||
                    viewType == 28) {
                // Feeds not yet on the server get no entries beyond the superclass ones.
                if (!feedItem.isServerFeed()) return;

                // Read-only rows lose Editable by, Reply and the flow bookmark. The remaining file
                // actions below still depend only on permissions.
                if (!item.isReadOnly()) {
                    // Try to set this feed be editable by at users
                    if (viewType == 12
                            && MyProfileInteractorImpl.getInstance().getCurrentUser().getTags()) {
                        menu.add(1, 142, 0, getString(R.string.Editable_by));
                    }

                    if (binderInfo != null) {

                        // A file with no first page counts as having no preview. Reply is then
                        // hidden unless enable_comment_on_non_preview_file is on.
                        boolean isNonPreviewFile = feedItem.getFirstPage() == null;
                        Log.d("chat_fragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", viewType, isNonPreviewFile);
                        if (FeatureConfig.getInstance().isEnabled(R.bool.enable_comment_on_non_preview_file) || !isNonPreviewFile) {
                            if (permissions.canReply()) {
                                menu.add(1, 102, 0, getString(R.string.Reply));
                            }
                        }

                        if (permissions.canBookmark()) {
                            if (isBMed) {
                                menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                            } else {
                                menu.add(1, 112, 0, getString(R.string.Bookmark));
                            }
                        }
                    }
                }
                if (permissions.canFavorite()) {
                    menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                }

                // This stays null when the feed has no pages, and it is still passed to isWebLink.
                BinderPage binderPage = null;
                if (feedItem.getPages().size() > 0) {
                    binderPage = (BinderPage) feedItem.getPages().get(0);
                }
                // Copy address (web links) and Download (everything else) both test isWebLink, so
                // at most one of them appears.
                if (ChatLinkUtils.isWebLink(binderPage) && permissions.canCopyAddress()) {
                    menu.add(1, 115, 0, getString(R.string.copy_address));
                }
                // Among the file view types, only type 7 offers Copy.
                if (viewType == 7) {
                    if (permissions.canCopy()) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }
                }
                if (permissions.canMoveTo()) {
                    menu.add(1, 140, 0, getString(R.string.Move_to));
                }
                if (permissions.canCopyTo()) {
                    menu.add(1, 117, 0, getString(R.string.Copy_to));
                }
                if (permissions.canShare()) {
                    menu.add(1, 113, 0, getString(R.string.Share));
                }
                if (permissions.canAddTodo()) {
                    menu.add(1, 139, 0, getString(R.string.Add_a_To_Do));
                }
                if (!ChatLinkUtils.isWebLink(binderPage) && permissions.canDownload()) {
                    menu.add(1, 114, 0, getString(R.string.Download));
                }
                if (permissions.canPin()) {
                    menu.add(1, 143, 0, getString(TextUtils.isEmpty(feedItem.getFile().getPin()) ? R.string.Pin : R.string.Unpin));
                }
                // This uses the file delete limit, not the message delete limit.
                if (hasFileDeletePerm && FileHelper.isDeletable(feedItem.getFile())) {
                    if (permissions.canDeleteFile()) {
                        menu.add(1, 136, 0, getString(R.string.Delete));
                    }
                }
                if (!feedItem.isActorMyself()) {
                    menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                }
            } else if (viewType == 22) {
                SignatureFile file = feedItem.getSignatureFile();
                if (file == null) {
                    return;
                }
                // Status 40 offers only Reply. Statuses 0 and 20, and 30 when self-signed, get the
                // full set. Status 30 otherwise gets only Mark as Unread. Any other status gets
                // nothing.
                int s = file.getStatus();
                if (s == 40) {
                    if (binderInfo != null) {
                        if (permissions.canReplySignFile()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                    }
                }
                if (s == 0
                        || s == 20
                        || (s == 30 && feedItem.isFeedSelfSign())) {
                    if (binderInfo != null) {
                        if (permissions.canReplySignFile()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                        if (permissions.canBookmark()) {
                            if (isBMed) {
                                menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                            } else {
                                menu.add(1, 112, 0, getString(R.string.Bookmark));
                            }
                        }
                    }
                    // Status 0 never offers Bookmark (110), even though the flow bookmark above is
                    // still offered.
                    if (s != 0) {
                        if (permissions.canFavorite()) {
                            menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                        }
                    }
                    if (permissions.canPin()) {
                        // Pin appears only for self-signed files or status 20.
                        if (feedItem.isFeedSelfSign() || s == 20) {
                            menu.add(1, 143, 0, getString(TextUtils.isEmpty(file.getPin()) ? R.string.Pin : R.string.Unpin));
                        }
                    }

                    // Deletability is judged on the original signature file, not on the one read
                    // above.
                    if (FileHelper.isSignFileDeletable(feedItem.getOriginalSignatureFile())) {
                        if (permissions.canDeleteSignFile() && hasFileDeletePerm) {
                            menu.add(1, 135, 0, getString(R.string.Delete));
                        }
                    }
                }
                if (s == 20 || s == 30) {
                    if (!feedItem.isActorMyself()) {
                        menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                    }
                }

            } else if (viewType == 9) {
                // A deleted meet gets no entries.
                if (feedItem.isMeetDeleted()) return;

                if (binderInfo != null) {
                    if (permissions.canReply()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }
                }

                // Feed type 804 never offers Share. It is also the only meet feed type that offers
                // Mark as Unread.
                if (feedItem.getFeedType() == 804) {
                    Log.w("chat_fragment", "onCreateContextMenu: ignore to share meet record resource!");
                } else {
                    if (permissions.canShareMeet()) {
                        menu.add(1, 113, 0, getString(R.string.Share));
                    }
                }

                UserBinder meet = feedItem.getMeet();
                boolean isFileHidden = BinderUtils.isFileHidden(meet);

                boolean isOrganizer = BinderUtils.isOrganizer(meet);
                // Edit here requires the user to be the meet organizer and the meet's files to be
                // hidden.
                if (isOrganizer && permissions.canEdit() && isFileHidden) {
                    menu.add(1, 118, 0, getString(R.string.Edit));
                }

                if (!feedItem.isActorMyself()) {
                    if (feedType == 804) {
                        menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                    }
                }
            } else if (viewType == 15) {
                if (permissions.canReply()) {
                    menu.add(1, 102, 0, getString(R.string.Reply));
                }
                if (permissions.canFavorite()) {
                    menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                }
                // The Edit check casts the flow content to PostEntity, so it needs binderInfo to
                // be non-null.
                if (binderInfo != null && !ChatMessageUtils.isImage((PostEntity) binderInfo.getContent())
                        && ChatItemUtils.isEditable(feedItem) && permissions.canEdit() && hasEditPerm) {
                    menu.add(1, 122, 0, getString(R.string.Edit));
                }
                if (ChatItemUtils.isDeletable(feedItem) && permissions.canDelete() && hasDeletePerm) {
                    menu.add(1, 134, 0, getString(R.string.Delete));
                }
                if (!feedItem.isActorMyself()) {
                    menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                }
            } else if (viewType == 2) {
                // Pending rows get no entries.
                if (!item.isPending()) {
                    boolean isImage = ChatMessageUtils.isImage(ChatItemUtils.getPost(feedItem));
                    if (permissions.canFavorite()) {
                        menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                    }
                    if (!isImage && permissions.canCopy()) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }
                    if (!isImage && ChatItemUtils.isEditable(feedItem) && permissions.canEdit() && hasEditPerm) {
                        menu.add(1, 123, 0, getString(R.string.Edit));
                    }
                    if (ChatItemUtils.isDeletable(feedItem) && permissions.canDelete() && hasDeletePerm) {
                        // This uses the same id 124 as the feed type 260 delete in view type 24.
                        menu.add(1, 124, 0, getString(R.string.Delete));
                    }
                    if (!feedItem.isActorMyself()) {
                        menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                    }
                }
            } else if (viewType == 25) {
                if (!item.isPending()) {
                    if (permissions.canFavorite()) {
                        menu.add(1, 110, 0, getString(item.getFeedItem().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                    }
                    // Feed type 605 is handled like a post (Copy, Edit, Delete by message limits).
                    // All other feed types are handled as attachments.
                    if (feedItem.getFeedType() == 605) {
                        boolean isImage = ChatMessageUtils.isImage(ChatItemUtils.getPost(feedItem));
                        if (!isImage && permissions.canCopy()) {
                            menu.add(1, 100, 0, getString(R.string.Copy));
                        }
                        if (!isImage && ChatItemUtils.isEditable(feedItem) && permissions.canEdit() && hasEditPerm) {
                            menu.add(1, 125, 0, getString(R.string.Edit));
                        }
                        if (ChatItemUtils.isDeletable(feedItem) && permissions.canDelete() && hasDeletePerm) {
                            menu.add(1, 126, 0, getString(R.string.Delete));
                        }
                        if (!feedItem.isActorMyself()) {
                            menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                        }
                    } else {
                        Attachment attachment = feedItem.getAttachment();
                        // A deleted attachment stops here. The Bookmark entry added above stays in
                        // the menu.
                        if (attachment.isDeleted()) {
                            return;
                        }
                        if (permissions.canCopyTo()) {
                            menu.add(1, 128, 0, getString(R.string.Copy_to));
                        }
                        if (permissions.canShare()) {
                            menu.add(1, 130, 0, getString(R.string.Share));
                        }
                        if (AttachmentUtils.isDownloadable(attachment) && permissions.canDownload()) {
                            menu.add(1, 132, 0, getString(R.string.Download));
                        }
                        List<BaseEntity> entities = attachment.getEntities();
                        long deleteTimeLimit = BinderUtils.getFileDeleteTimeLimit(chatConfig);
                        // every attached file must still be inside the delete time limit
                        boolean allFilesDeletable = true;
                        if (entities != null) {
                            for (BaseEntity entity : entities) {
                                // Entities that are neither a FileEntity nor a BinderPage reach
                                // the time-limit check as null.
                                FileEntity fileEntity = entity instanceof FileEntity
                                        ? (FileEntity) entity
                                        : entity instanceof BinderPage ? ((BinderPage) entity).getFile() : null;
                                if (!FileHelper.isWithinTimeLimit(fileEntity, deleteTimeLimit)) {
                                    allFilesDeletable = false;
                                    break;
                                }
                            }
                        }
                        // Deleting an attachment needs four things: the transaction is still open,
                        // every file is inside the file delete limit, the attachment itself is
                        // deletable, and the user has delete permission.
                        if (!feedItem.getTransaction().isCompleted() && allFilesDeletable
                                && AttachmentUtils.isDeletable(attachment) && permissions.canDelete()) {
                            menu.add(1, 127, 0, getString(R.string.Delete));
                        }
                        if (!feedItem.isActorMyself()) {
                            menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                        }
                    }
                }
            } else if (viewType == 29) {
                if (permissions.canReply()) {
                    menu.add(1, 102, 0, getString(R.string.Reply));
                }

                if (!feedItem.isActorMyself()) {
                    if (feedType == 1220) {
                        menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                    }
                }

                if (permissions.canPin() && viewType == 29) {
                    menu.add(1, 143, 0, getString(TextUtils.isEmpty(feedItem.getApproval().getPin()) ? R.string.Pin : R.string.Unpin));
                }

            } else if (viewType == 6) {
                if (!feedItem.isActorMyself()) {
                    menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                }
            }
        }
    };
}
