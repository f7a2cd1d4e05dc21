package com.belrazo.binder.ui.flow.todo;

import android.text.TextUtils;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.TodoReference;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FileUploadCallback;
import com.belrazo.binder.model.interactor.TodoInteractor;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.interactor.TodoListInteractor;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.ui.flow.BaseFlowPresenter;
import com.belrazo.binder.ui.util.TodoHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TodoDetailPresenter extends BaseFlowPresenter<TodoDetailView, BinderTodo> implements TodoInteractor.Listener {
    static final String TAG = "TodoDetailPresenter";
    /**
     * Set by copyOrMoveTo and read only when the copy completes in CopyTodoCallback, so it must be
     * set before the type 180 event arrives; changing it while a copy is in flight changes which
     * branch runs.
     */
    boolean isMove;
    /**
     * Stays null until initInteractor first runs, and is replaced on every reload after the
     * previous instance has been cleaned up.
     */
    TodoInteractor interactor;
    /**
     * Defaults to false; once set to true it stays true until setRefreshOnShow(false) is called,
     * so every later onShow takes the list-fetch path.
     */
    private boolean needsRefresh = false;

    /**
     * An inner class, so it reads isMove, interactor and entity from the enclosing presenter
     * directly; it also keeps presenter and targetBinder so that MoveTodoCallback can reach both.
     */
    class CopyTodoCallback implements Callback<Void> {

        final UserBinder targetBinder;
        final TodoDetailPresenter presenter;

        CopyTodoCallback(TodoDetailPresenter presenter, UserBinder targetBinder) {
            this.presenter = presenter;
            this.targetBinder = targetBinder;
        }

        @Override
        public void onCompleted(Void response) {
            Log.i(TAG, "copyTodo: success");
            // isMove is read now, at completion time, not when the copy was requested.
            if (isMove) { // Move the todo
                // A move is carried out as a copy followed by a delete of the original;
                // MoveTodoCallback's onError only hides progress and shows the message, so the
                // completed copy is not undone here.
                interactor.deleteTodo(new MoveTodoCallback(this));
            } else { // Copy the todo
                // Only after the server-side copy succeeds is the local data updated, from the
                // current board binder to the target binder.
                TodoHelper.copyTodoToBinder(boardInteractor.getBinder(), targetBinder, entity);
                hideProgress();
                if (view != null) {
                    view.onCopyFinished();
                }
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e(TAG, "copyTodo: errorCode = {}, message = {}", errorCode, message);
            // Hides the progress that processEvent showed before starting the copy.
            hideProgress();
            presenter.showError(message);
        }
    }

    /**
     * All state is reached through copyCallback.presenter, which is the same presenter that
     * started the copy.
     */
    class MoveTodoCallback implements Callback<Void> {

        final CopyTodoCallback copyCallback;

        MoveTodoCallback(CopyTodoCallback callback) {
            this.copyCallback = callback;
        }

        @Override
        public void onCompleted(Void response) {
            Log.i(TAG, "onCompleted called with: response = {}", response);
            // Local binder data is moved only after the delete has succeeded, so a failed delete
            // leaves the local data untouched.
            TodoHelper.moveTodoToBinder(copyCallback.presenter.boardInteractor.getBinder(), copyCallback.targetBinder, copyCallback.presenter.entity);
            copyCallback.presenter.hideProgress();
            if (copyCallback.presenter.view != null) {
                // The view is refreshed before it is told the move finished.
                copyCallback.presenter.view.refreshView();
                copyCallback.presenter.view.onMoveFinished();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
            copyCallback.presenter.hideProgress();
            copyCallback.presenter.showError(message);
        }
    }

    @Override
    public void attachView(TodoDetailView view) {
        super.attachView(view);
    }

    /**
     * The interactor is released before the base cleanup, but the field keeps its reference, and a
     * later reload cleans it up again before replacing it.
     */
    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
        }
        super.cleanup();
    }

    /**
     * Takes effect only on the next onShow call.
     */
    public void setRefreshOnShow(boolean refresh) {
        this.needsRefresh = refresh;
    }

    /**
     * The show flag goes only to super; a reload happens whether it is true or false.
     */
    @Override
    public void onShow(boolean show) {
        super.onShow(show);
        if (needsRefresh) {
            TodoListInteractor tempInteractor = new TodoListInteractorImpl();
            Binder binder = new Binder();
            binder.setId(entity.getBinderId());
            tempInteractor.subscribeBinder(binder, null);
            tempInteractor.loadTodos(new Callback<List<BinderObject>>() {
                @Override
                public void onCompleted(List<BinderObject> response) {
                    Log.i(TAG, "onCompleted called with: response = {}", response);
                    boolean isRealTodoFound = false;
                    for (BinderObject binderObject : response) {
                        // Matches on both type and id; TextUtils.equals also treats two null ids
                        // as equal.
                        if (binderObject instanceof BinderTodo && TextUtils.equals(binderObject.getId(), entity.getId())) {
                            // The cached entity is replaced by the instance from the list, so the
                            // interactor built in reloadTodo works on that object.
                            entity = (BinderTodo) binderObject;
                            isRealTodoFound = true;
                            break;
                        }
                    }
                    // When no match is found, entity stays unchanged and nothing is reloaded, so
                    // the view keeps showing the old data.
                    if (isRealTodoFound) {
                        reloadTodo();
                    } else {
                        Log.e(TAG, "Can't find the real BinderTodo");
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // Errors are only logged, and no reload happens.
                    Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            reloadTodo();
        }
    }

    /**
     * Cleaning up the old interactor first means only one interactor per presenter is registered
     * with this listener; refresh(null) is called without a completion callback.
     */
    private void initInteractor() {
        if (entity != null) {
            if (interactor != null) {
                interactor.cleanup();
            }
            interactor = createInteractor();
            interactor.setTodo(entity, this);
            interactor.refresh(null);
        } else {
            // With no entity, the previous interactor, which may be null, stays in place.
            Log.w(TAG, "initTodoInteractor: no base object!");
        }
    }

    /**
     * The order matters: loadComments uses the interactor that initInteractor has just created.
     */
    private void reloadTodo() {
        if (view != null) {
            view.showTodo(entity);
        }
        initInteractor();
        loadComments();
    }

    /**
     * The fetched list goes straight to the view; fetch errors are ignored and leave the list as
     * it was.
     */
    private void loadComments() {
        if (interactor != null) {
            interactor.fetchComments(new Callback<List<FeedItem>>() {

                @Override
                public void onCompleted(List<FeedItem> response) {
                    if (view != null) {
                        view.setListData(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Only event type 180 is handled, and its data must be a UserBinder, or the cast throws.
     */
    @Subscribe
    public void processEvent(ActionEvent event) {
        switch (event.getType()) {
            case 180:
                showProgress();
                UserBinder targetBinder = (UserBinder)event.getData();
                Log.i(TAG, "ACTION_TODO_COPY_MOVE: targetBinder={}", targetBinder);
                if (interactor != null) {
                    // The callback keeps targetBinder so that the local copy or move can be
                    // applied once the server call succeeds.
                    interactor.copyTodo(targetBinder, new CopyTodoCallback(this, targetBinder));
                }
                break;
        }
    }

    // If --> isMove = true: Move the todo, false: Copy the todo
    public void copyOrMoveTo(boolean isMove) {
        // Only records the mode and tells the view; the copy or move itself starts when the type
        // 180 event arrives in processEvent.
        Log.i(TAG, "copyOrMoveTo: isMove={}", isMove);
        this.isMove = isMove;
        if (view != null) {
            view.showMoveMode(isMove);
        }
    }

    /**
     * The outcome is only logged; the view is not updated here.
     */
    @Override
    public void setReminder(long timeInMillis) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", timeInMillis);
        if (interactor != null) {
            interactor.setRemindTime(timeInMillis, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "setRemindMe: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setRemindMe: errorCode={}, message={}", errorCode, message);
                }
            });
        } else {
            Log.w(TAG, "setRemindMe: remind date is not changed!");
        }
    }

    /**
     * Progress is shown only when a request is actually made; completion goes through the callback
     * built by createCallback.
     */
    public void deleteTodo() {
        Log.i(TAG, "delete");
        if (interactor != null) {
            showProgress();
            interactor.deleteTodo(createCallback(Void.class, TAG));
        }
    }

    public void deleteComment(FeedItem comment) {
        if (comment == null) {
            return;
        }
        interactor.deleteComment(comment.getTodoComment(), new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "Todo deleteComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Replaces the text and mentions of an existing comment; a null comment is ignored and the
     * outcome is only logged.
     */
    public void updateTodoComment(FeedItem comment/*The old comment*/, String text/*The new text*/, List<String> mentions/*Mentioned ids*/) {
        if (comment == null) return;
        interactor.updateComment(comment.getTodoComment(), text, mentions, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "Todo updateTodoComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * On success an ActionEvent for the entity is posted on the default EventBus, with type 188
     * for completeTodo(true) and 189 for completeTodo(false); on error no event is posted.
     */
    @Override
    public void completeTodo(final boolean isCompleted) {
        Log.i(TAG, "completeTodo: isCompleted={}", isCompleted);
        showProgress();
        if (interactor != null) {
            interactor.setCompleted(isCompleted, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) view.hideProgress();
                    ActionEvent event = new ActionEvent(entity, isCompleted ? 188 : 189);
                    EventBus.getDefault().post(event);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "completeTodo: errorCode={}, message={}", errorCode, message);
                    if (view != null) view.hideProgress();
                }
            });
        }
    }

    /**
     * Set todo flag status in Board
     * @param isFlag : flag = true: set flag for todo: otherwise set no flag for todo
     */
    @Override
    public void setPriority(boolean isFlag) {
        Log.i(TAG, "flagTodo: isFlag={}", isFlag);
        showProgress();
        if (interactor != null) {
            // The isFlag value goes to setFlagged, and completion is handled by the callback from
            // createCallback.
            interactor.setFlagged(isFlag, createCallback(Void.class, TAG));
        }
    }

    /**
     * A change is detected in three cases: a non-null assignee A with null passed in counts as a
     * change; A with an equal user passed in is no change and sends no request; null with null is
     * also no change.
     */
    @Override
    public void assignTodo(UserEntity2 newAssignee) {
        Log.i(TAG, "assignTo: newAssignee={}, mBaseObject={}", newAssignee, entity);
        if (interactor == null || entity == null) {
            Log.i(TAG, "assignTo: assignee is not changed!");
            return;
        }
        boolean assigneeChanged = false;
        if (newAssignee == null && entity.getAssignee() != null ||
                    (newAssignee != null && !newAssignee.equals(entity.getAssignee()))) {
            assigneeChanged = true;
        }
        Log.i(TAG, "assignTo: changed={}", assigneeChanged);
        if (assigneeChanged) {
            interactor.assign(newAssignee, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "assignTo: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "assignTo: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * On success the progress is hidden; errors are only logged.
     */
    @Override
    public void setDueDate(long timeInMillis) {
        if(interactor != null) {
            interactor.setDueDate(timeInMillis, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setDueDate errorCode = {}, message = {}",errorCode,message);
                }
            });
        }
    }

    /**
     * Files are merged first and pages after them into a single list, so 2 files and 1 page give
     * refs of size 3 in that order; if both lists are null or empty, nothing is sent.
     */
    @Override
    protected void createAttachments(List<FileEntity> fileEntities, List<BinderPage> pageEntities) {
        Log.d(TAG, "createAttachments()");
        if (interactor == null) {
            return;
        }
        List<BaseEntity> refs = new ArrayList<>();
        if (fileEntities != null && !fileEntities.isEmpty()) {
            for (FileEntity fileEntity : fileEntities) {
                refs.add(fileEntity);
            }
        }
        if (pageEntities != null && !pageEntities.isEmpty()) {
            for (BinderPage pageEntity : pageEntities) {
                refs.add(pageEntity);
            }
        }
        if (refs.isEmpty()) {
            Log.e(TAG, "Todo createAttachments refs can not be null");
            return;
        }
        interactor.addAttachments(refs, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "Todo createAttachments onCompleted called with: response = {}", response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Todo createAttachments onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * Progress is shown even when interactor is null, but the delete request is sent only when an
     * interactor exists.
     */
    public void deleteTodoAttachment(TodoReference attachment) {
        Log.i(TAG, "deleteTodoAttachment: attachment={}", attachment);
        if (view != null) view.showProgress();
        if (interactor != null) {
            interactor.deleteAttachment(attachment, createCallback(Void.class, TAG));
        }
    }

    /**
     * notifyFeedChanged runs right after the request is issued, without waiting for it to
     * complete.
     */
    @Override
    public void sendTextMessage(String text, List<String> mentions) {
        if (interactor == null) {
            return;
        }
        interactor.createComment(text, mentions, null, 0L, new Callback<PostEntity>() {
            @Override
            public void onCompleted(PostEntity postEntity) {
                Log.i(TAG, "Todo createComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Todo createComment(), errorCode={}, message={}", errorCode, message);
            }
        });
        if (view != null) {
            view.notifyFeedChanged();
        }
    }

    @Override
    public void createAudioMessage(String filePath, long duration, String originalName) {
        if (interactor == null) {
            return;
        }
        // An audio comment carries no text or mentions, only the file path and its duration.
        interactor.createComment(null, null, filePath, duration, new Callback<PostEntity>() {
            @Override
            public void onCompleted(PostEntity postEntity) {
                Log.i(TAG, "Todo createComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Todo createComment(), errorCode={}, message={}", errorCode, message);
            }
        });
        if (view != null) {
            view.notifyFeedChanged();
        }
    }

    /**
     * On success nothing happens in the view; errors are only logged.
     */
    @Override
    public void updateTodoName(String name, List<String> mentions) {
        if (interactor != null) {
            interactor.updateName(name, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateName errorCode = {}, message = {}",errorCode,message);
                }
            });
        }
    }

    @Override
    public void updateTodoDescription(String content) {
        if (interactor != null) {
            interactor.setNote(content, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateNote errorCode = {}, message = {}",errorCode,message);
                }
            });
        }
    }

    /**
     * Each of the three attachment callbacks from the interactor only refreshes the attachment
     * display.
     */
    @Override
    public void onAttachmentsCreated(List<TodoReference> attachments) {
        Log.i(TAG, "onAttachmentsCreated: attachments={}", attachments);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void onAttachmentsUpdated(List<TodoReference> attachments) {
        Log.i(TAG, "onAttachmentsUpdated: attachments={}", attachments);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void onAttachmentsDeleted(List<TodoReference> attachments) {
        Log.i(TAG, "onAttachmentsDeleted: attachments={}", attachments);
        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void refreshDueDate() {
        // The due date is read from the cached entity, not fetched again.
        if (view != null) {
            view.showDueDate(entity.getDueDate());
        }
    }

    @Override
    public void onEditRequested() {
        if (view != null) {
            view.refreshView();
        }
    }

    /**
     * The view is closed first and then asked to refresh its attachments.
     */
    @Override
    public void onTodoDeleted() {
        if (view != null) {
            view.onClose();
            view.refreshAttachments();
        }
    }


    /**
     * A null fileInfo or a missing fileUploader means nothing is uploaded; a local file takes
     * precedence over a URL, and if fileInfo has neither, no request is made.
     */
    @Override
    public void uploadResourceFile(final Folder folder, final FileInfo fileInfo, String filename, final boolean createAttachment) {
        if (fileInfo == null) {
            Log.e(TAG, "uploadResourceFile fileInfo is null");
            return;
        }
        if (fileUploader != null) {
            FileUploadCallback fileUploadCallback = new FileUploadCallback<FileEntity>() {
                @Override
                public void onFileDescriptorCompleted(String id) {
                    Log.d(TAG, "uploadResourceFile onFileDescriptorCompleted(), requestId={}", id);
                    // pendingUploads is keyed by request id; removing the entry after attaching it
                    // means each pending file is attached once per id.
                    FileEntity removed = (FileEntity) pendingUploads.get(id);
                    if (removed != null) {
                        createAttachments(Arrays.asList(removed), null);
                        pendingUploads.remove(id);
                    }
                }

                @Override
                public void onCompleted(FileEntity fileEntity) {
                    Log.i(TAG, "uploadResourceFile onCompleted");
                    if (view != null) {
                        view.hideProgress();
                    }
                    // Only when the caller asked for an attachment is the uploaded file linked,
                    // using the id of the original FileInfo.
                    if (createAttachment) {
                        attachUploadedFile(fileInfo.getId(), fileEntity);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "uploadResourceFile onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                    }
                    if (view != null) {
                        view.onError(errorCode, message);
                    }
                }
            };
            if (fileInfo.getFile() != null) {
                uploadFile(fileUploader.createFileRequest(null, fileInfo.getFile(), filename, true, null, fileUploadCallback));
            } else if (!TextUtils.isEmpty(fileInfo.getUrl())) {
                uploadUrl(fileUploader.createUrlRequest(null, fileInfo.getUrl(), filename, true, null, fileUploadCallback));
            }
        }
    }

    /**
     * Called again on every reload, so a subclass in this package can supply a different
     * interactor.
     */
    TodoInteractor createInteractor() {
        return new TodoInteractorImpl();
    }


}
