/*
 * Drives a flow screen for a view of type V. Of the two initialize paths, one stores the flow
 * entity, the other stores a BinderInfo and creates the binder interactor, plus the flow
 * interactor when that BinderInfo is non-null. attachView registers on the EventBus and subscribes
 * to the binder whose id comes from the entity or else the BinderInfo; once loaded, the
 * BinderInfo, the feed and the members are pushed to the view. To-do edits, comments and
 * attachments go to the flow interactor and are dropped while it is null. File-producing actions
 * funnel into uploadResourceFile, which uploads through fileUploader and then attaches the result.
 */
package com.belrazo.binder.ui.flow;

import android.net.Uri;

import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.core.media.MediaPicker;
import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.entity.AgentFolder;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.BinderInfoInteractor;
import com.belrazo.binder.model.interactor.BinderInfoInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FileUploadCallback;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Presenter of a flow screen. entity is the flow object; boardInteractor subscribes to the binder
 * that holds it once a view is attached, and onBinderLoadSuccess follows when the binder is
 * loaded. A flow given as a BinderInfo is bound through flowInteractor, which carries its feed
 * and its to-do settings. Files added to the flow are uploaded into the binder and then attached.
 */
public abstract class BaseFlowPresenter<V extends BaseFlowView, E extends BaseEntity> extends BasePresenter<V, E> {
    private static final String TAG = "BaseFlowPresenter";
    /**
     * The flow entity from initialize(E); its binder id wins over binderInfo's wherever both are
     * set.
     */
    protected E entity;
    protected BinderInfo binderInfo;
    protected BinderInteractorContract boardInteractor;
    protected BinderInfoInteractor flowInteractor;
    /**
     * uploadResourceFile returns early if this is null.
     */
    protected FileUploader fileUploader = new FileUploader();
    /**
     * Files being uploaded, by request id, to be attached once their descriptor exists.
     */
    protected final Map<String, BaseEntity> pendingUploads = new HashMap<>();
    /**
     * The ids of the users mentioned so far.
     */
    protected List<String> mentions = new ArrayList<>();
    /**
     * Set by setActive; becoming active calls onShow(true), but becoming inactive does not call
     * onShow(false).
     */
    protected boolean active;

    @Override
    public void initialize(E data) {
        this.entity = data;
    }

    public void initialize(BinderInfo binderInfo) {
        this.binderInfo = binderInfo;
        // A board interactor is made on every call, even with null, so isReadOnly and attachView
        // have one to use; the flow interactor exists only for a non-null BinderInfo.
        this.boardInteractor = new BinderInteractorImpl();
        if (binderInfo != null) {
            flowInteractor = new BinderInfoInteractorImpl();
        }
    }

    @Override
    public void attachView(V view) {
        super.attachView(view);
        // The check stops a repeated attach from registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Example: with no entity and a BinderInfo whose binder id is "b1", the board subscribes
        // to "b1"; with neither set, no subscription is made.
        String binderId = entity != null ? entity.getBinderId() : binderInfo != null ? binderInfo.getBinderId() : null;
        if (boardInteractor != null && binderId != null) {
            // The listener is set before subscribing, so it is in place when the subscription
            // reports the load.
            boardInteractor.setListener(new BoardListener());
            boardInteractor.setBinderIdAndSubscribe(binderId, null);
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        EventBus.getDefault().unregister(this);
        // Interactors are cleaned up and nulled; afterwards each guarded action does nothing and
        // isReadOnly answers true.
        if (boardInteractor != null) {
            boardInteractor.cleanup();
            boardInteractor = null;
        }
        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }
    }

    /**
     * On each load the view first gets the flow's BinderInfo, then the feed is bound
     * asynchronously, then the binder's current members are pushed.
     */
    public void onBinderLoadSuccess(boolean upToDate) {
        if (view != null && binderInfo != null) {
            view.onBinderFlowLoaded(binderInfo);
        }
        if (flowInteractor != null && binderInfo != null) {
            // FlowListener receives later feed changes; this callback delivers the initial feed
            // list, and a bind error is only logged.
            flowInteractor.bind(binderInfo, new FlowListener(), new Callback<List<FeedItem>>() {
                @Override
                public void onCompleted(List<FeedItem> feeds) {
                    if (view != null) {
                        view.setListData(feeds);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "bind: errorCode={}, message={}", errorCode, message);
                }
            }, null, null);
        }
        if (boardInteractor != null && view != null) {
            // Runs on every load event, so the view receives the full member list again each time.
            view.onBinderMembers(boardInteractor.getBinder().getMembers());
        }
    }

    public void onFeedsUpdated(List<FeedItem> feeds) {
        if (view != null) {
            view.onFeedsUpdated(feeds);
        }
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
    }

    /**
     * The screen shows (true) or hides (false).
     */
    public void onShow(boolean show) {
    }

    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            onShow(true);
        }
    }

    public void onViewClosed() {
        setActive(false);
    }

    public boolean isChat() {
        return false;
    }

    public boolean isReadOnly() {
        // Read-only when there is no board interactor or the binder is read-only; canEdit,
        // canAddFile and canDeleteTodo all follow from this.
        return boardInteractor == null || BinderUtils.isBinderReadOnly(boardInteractor.getBoard());
    }

    public boolean canEdit() {
        return !isReadOnly();
    }

    public boolean canAddFile() {
        return canEdit();
    }

    public boolean canDeleteTodo() {
        return canEdit();
    }

    public boolean isMentionDisabled() {
        return false;
    }

    public List<UserEntity2> getTeamMembers() {
        // A new list on each call, empty without a board interactor, so callers may change it
        // freely.
        List<UserEntity2> members = new ArrayList<>();
        if (boardInteractor != null) {
            members.addAll(boardInteractor.getBinder().getMembers());
        }
        return members;
    }

    public void updateBookmark(boolean bookmarked) {
        if (flowInteractor != null) {
            flowInteractor.bookmark(bookmarked, createCallback(Void.class, TAG));
        }
    }

    public void setDueDate(long timeInMillis) {
        if (flowInteractor != null) {
            flowInteractor.setDueDate(timeInMillis, createCallback(Void.class, TAG));
        }
    }

    public void setReminder(long timeInMillis) {
        if (flowInteractor != null) {
            flowInteractor.setReminder(timeInMillis, createCallback(Void.class, TAG));
        }
    }

    public void setPriority(boolean priority) {
        if (flowInteractor != null) {
            flowInteractor.flag(priority, createCallback(Void.class, TAG));
        }
    }

    public void completeTodo(boolean completed) {
        if (flowInteractor != null) {
            flowInteractor.complete(completed, createCallback(Void.class, TAG));
        }
    }

    public void assignTodo(UserEntity2 assignee) {
        if (flowInteractor != null) {
            flowInteractor.assign(assignee, createCallback(Void.class, TAG));
        }
    }

    /**
     * Makes the flow a to-do with this name.
     */
    public void createTodo(String name, List<String> mentions) {
        if (flowInteractor != null) {
            flowInteractor.makeTodo(name, mentions, createCallback(Void.class, TAG));
        }
    }

    public void updateTodoName(String name, List<String> mentions) {
        if (flowInteractor != null) {
            flowInteractor.rename(name, mentions, createCallback(Void.class, TAG));
        }
    }

    public void updateTodoDescription(String description) {
        if (flowInteractor != null) {
            flowInteractor.setDescription(description, createCallback(Void.class, TAG));
        }
    }

    public void removeTodo() {
        if (flowInteractor != null) {
            flowInteractor.removeTodo(createCallback(Void.class, TAG));
        }
    }

    public void sendTextMessage(String text, List<String> mentions) {
        // Mentions build up across messages, since nothing here clears them; the same list also
        // goes with this comment.
        if (mentions != null) {
            this.mentions.addAll(mentions);
        }
        if (flowInteractor != null) {
            // A text comment carries no file path and a zero duration.
            flowInteractor.postComment(text, mentions, null, 0L, createCallback(Void.class, TAG));
        }
    }

    public void createAudioMessage(String filePath, long duration, String name) {
        if (flowInteractor != null) {
            // An audio comment carries the file path and duration but no text or mentions.
            flowInteractor.postComment(null, null, filePath, duration, createCallback(Void.class, TAG));
        }
    }

    public void createAudioFeed(String audioPath) {
        // The duration is given as 0 and the name is the file's last path segment.
        createAudioMessage(audioPath, 0L, new File(audioPath).getName());
    }

    /**
     * A feed item is edited through its flow comment, while updateReply edits the reply entity
     * directly.
     */
    public void updateMessage(FeedItem feed, String text, List<String> mentions) {
        if (flowInteractor != null && feed != null) {
            flowInteractor.updateComment(feed.getFlowComment(), text, mentions, createCallback(Void.class, TAG));
        }
    }

    public void updateReply(PostEntity reply, String text, List<String> mentions) {
        if (flowInteractor != null && reply != null) {
            flowInteractor.updateComment(reply, text, mentions, createCallback(Void.class, TAG));
        }
    }

    public void deleteFeed(FeedItem feed) {
        if (flowInteractor != null && feed != null) {
            flowInteractor.deleteFeed(feed, createCallback(Void.class, TAG));
        }
    }

    public void deleteAttachment(Attachment2 attachment) {
        if (flowInteractor != null && attachment != null) {
            flowInteractor.deleteAttachment(attachment, createCallback(Void.class, TAG));
        }
    }

    public void uploadFiles(Folder folder, List<String> paths, boolean autoZip) {
        if (paths == null) {
            return;
        }
        // Each path is uploaded and attached on its own, under the file's name; a null list does
        // nothing.
        for (String path : paths) {
            File file = new File(path);
            uploadResourceFile(folder, FileInfo.fromFile(file), file.getName(), true);
        }
    }

    public void uploadUris(Folder folder, List<Uri> uris, boolean replyMyBinder) {
        if (uris == null) {
            return;
        }
        for (Uri uri : uris) {
            // Uris that FileInfo cannot resolve come back null and are skipped; the uri string is
            // kept as the url, which uploadResourceFile uses when the FileInfo has no file.
            FileInfo info = FileInfo.fromUri(AppResources.getAppContext(), uri);
            if (info != null) {
                info.setUrl(uri.toString());
                uploadResourceFile(folder, info, info.name, true);
            }
        }
    }

    public void createImageFiles(List<MediaPicker.MediaItem> items) {
        if (items == null) {
            return;
        }
        for (MediaPicker.MediaItem item : items) {
            // Media items go to the binder root (null folder) under the picker's name rather than
            // the file name.
            uploadResourceFile(null, FileInfo.fromFile(new File(item.path)), item.name, true);
        }
    }

    public void createVideoFile(MediaPicker.VideoItem video) {
        if (video != null) {
            uploadResourceFile(null, FileInfo.fromFile(new File(video.path)), video.name, true);
        }
    }

    public void createGeoLocation(MediaPicker.MediaItem location, String title) {
        if (location != null) {
            uploadResourceFile(null, FileInfo.fromFile(new File(location.path)), title, true);
        }
    }

    public void createWebNote(String title, String content, int width, int height, Folder folder) {
        // The content is written to a cache file named after the title plus ".html" and uploaded
        // into the given folder; if the write fails, nothing is uploaded.
        File file = writeTempFile(title + ".html", content);
        if (file != null) {
            uploadResourceFile(folder, FileInfo.fromFile(file), file.getName(), true);
        }
    }

    public void createWhiteboard(int width, int height, String name) {
        // Example: width 800 and height 600 write {"width":800,"height":600} to a file named after
        // name plus ".whiteboard".
        File file = writeTempFile(name + ".whiteboard", "{\"width\":" + width + ",\"height\":" + height + "}");
        if (file != null) {
            uploadResourceFile(null, FileInfo.fromFile(file), file.getName(), true);
        }
    }

    public void createUrlFile(String url, String filename) {
        // A FileInfo holding only a url, so uploadResourceFile takes its url branch.
        FileInfo info = new FileInfo();
        info.setUrl(url);
        uploadResourceFile(null, info, filename, true);
    }

    public void createRemoteDesktopFile(AgentFile file, AgentFolder folder) {
        if (file != null) {
            FileInfo info = new FileInfo();
            info.setUrl(file.getLocalPath());
            uploadResourceFile(null, info, file.getName(), true);
        }
    }

    public void copyBinderFiles(String binderName, List<FileEntity> files) {
        // Existing binder files need no upload and are attached as they are.
        createAttachments(files, null);
    }

    /**
     * Uploads one file into the binder. With createAttachment, the uploaded file is attached to
     * the flow.
     */
    public void uploadResourceFile(Folder folder, final FileInfo fileInfo, String filename, final boolean createAttachment) {
        // A FileInfo with neither a file nor a url passes this check but matches neither branch
        // below, so no progress shows and nothing uploads.
        if (fileInfo == null || fileUploader == null) {
            return;
        }
        FileUploadCallback<FileEntity> callback = new FileUploadCallback<FileEntity>() {
            @Override
            public void onFileDescriptorCompleted(String id) {
            }

            @Override
            public void onCompleted(FileEntity file) {
                // The progress shown by uploadFile or uploadUrl is hidden on success and on error
                // alike.
                hideProgress();
                if (createAttachment) {
                    // The uploaded FileEntity is attached to the flow as a one-item list.
                    attachUploadedFile(fileInfo.getId(), file);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                if (view != null) {
                    view.onError(errorCode, message);
                }
            }
        };
        // A local file wins over a url when both are set.
        if (fileInfo.getFile() != null) {
            uploadFile(fileUploader.createFileRequest(folder, fileInfo.getFile(), filename, true, null, callback));
        } else if (fileInfo.getUrl() != null) {
            uploadUrl(fileUploader.createUrlRequest(folder, fileInfo.getUrl(), filename, true, null, callback));
        }
    }

    protected void uploadFile(FileUploader.Request request) {
        showProgress();
        fileUploader.upload(binderId(), request);
    }

    protected void uploadUrl(FileUploader.Request request) {
        showProgress();
        fileUploader.upload(binderId(), request);
    }

    /**
     * Attaches an uploaded file to the flow.
     */
    protected void attachUploadedFile(String id, FileEntity file) {
        List<FileEntity> files = new ArrayList<>();
        files.add(file);
        createAttachments(files, null);
    }

    /**
     * Files come before pages in the single request; an empty combined list sends nothing, and
     * without a flow interactor even a finished upload stays unattached.
     */
    protected void createAttachments(List<FileEntity> files, List<BinderPage> pages) {
        if (flowInteractor == null) {
            return;
        }
        List<BaseEntity> refs = new ArrayList<>();
        if (files != null) {
            refs.addAll(files);
        }
        if (pages != null) {
            refs.addAll(pages);
        }
        if (!refs.isEmpty()) {
            flowInteractor.addAttachments(refs, createCallback(Void.class, TAG));
        }
    }

    /**
     * Resolved the same way as in attachView: the entity's binder id first, then the BinderInfo's.
     */
    private String binderId() {
        return entity != null ? entity.getBinderId() : binderInfo != null ? binderInfo.getBinderId() : null;
    }

    private static File writeTempFile(String name, String content) {
        // The file goes in the app cache path under the given name, replacing any earlier file
        // with that name.
        File file = new File(AppResources.getCachePath(), name);
        try (java.io.FileWriter writer = new java.io.FileWriter(file)) {
            // Null content produces an empty file.
            writer.write(content == null ? "" : content);
            return file;
        } catch (java.io.IOException e) {
            Log.e(TAG, "writeTempFile: {}", e.getMessage());
            // Null tells the callers to skip the upload.
            return null;
        }
    }

    /**
     * Relays flow interactor events to the view: removals trigger a full feed refresh rather than
     * a targeted removal, and updates pass through the presenter's own onFeedsUpdated, which
     * subclasses may override.
     */
    private class FlowListener implements BinderInfoInteractor.Listener {
        @Override
        public void onFlowUpdated() {
            if (view != null) {
                view.refreshViews();
            }
        }

        @Override
        public void onFeedsAdded(List<FeedItem> feeds) {
            if (view != null) {
                view.onFeedsInserted(feeds);
            }
        }

        @Override
        public void onFeedsUpdated(List<FeedItem> feeds) {
            BaseFlowPresenter.this.onFeedsUpdated(feeds);
        }

        @Override
        public void onFeedsRemoved(List<FeedItem> feeds) {
            if (view != null) {
                view.onFeedsRefreshed();
            }
        }
    }

    /**
     * Reacts to binder events: a load runs onBinderLoadSuccess, each update re-sends whether
     * editing is allowed, deletion and added members are forwarded, and the remaining events
     * change nothing.
     */
    private class BoardListener implements BinderInteractorContract.BinderEventListener {
        @Override
        public void onBinderLoaded(boolean upToDate) {
            onBinderLoadSuccess(upToDate);
        }

        @Override
        public void onBinderUpToDate() {
        }

        @Override
        public void onSubscribeFailed(int errorCode, String message) {
        }

        @Override
        public void onBinderUnavailable(int errorCode, String message) {
        }

        @Override
        public void onBinderNotAccessible(int errorCode, String message) {
        }

        @Override
        public void onThumbnailUpdated() {
        }

        @Override
        public void onBinderUpdated() {
            if (view != null) {
                // canEdit is recomputed on each update, so a binder that turns read-only is
                // reported as not editable.
                view.onEditorVisibilityChanged(canEdit());
            }
        }

        @Override
        public void onBinderDeleted() {
            if (view != null) {
                view.onBinderDeleted();
            }
        }

        @Override
        public void onRoutingStatusUpdated() {
        }

        @Override
        public void onMemberTyping(Member member, long timestamp) {
        }

        @Override
        public void onMemberEntered(BinderInteractorContract.SyncState state) {
        }

        @Override
        public void onMembersAdded(List<Member> members) {
            if (view != null) {
                // Only the newly added members are passed, not the full list sent on load.
                view.onBinderMembers(members);
            }
        }

        @Override
        public void onMembersUpdated(List<Member> members) {
        }

        @Override
        public void onMembersRemoved(List<Member> members) {
        }
    }
}
