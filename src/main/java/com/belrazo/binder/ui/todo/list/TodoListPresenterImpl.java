package com.belrazo.binder.ui.todo.list;

import android.os.Bundle;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.TodoInteractor;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.interactor.TodoListInteractor;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TodoListPresenterImpl extends TodoListPresenter implements TodoListPresenter2, TodoListInteractor.Listener {
    private static final String TAG3 = "TodoListPresenterImpl";


    /**
     * Set by initialize; attachView, openTodo and isBinderReadOnly all read its board id or
     * read-only state.
     */
    private UserBinder userBinder;
    private TodoListInteractor todoInteractor;

    private BinderInteractorContract todoSubscriber;

    public TodoListPresenterImpl() {
    }

    @Override
    public void openTodo(com.belrazo.binder.model.entity.BinderObject todo) {
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager
                .getInstance().getObject(userBinder.getBoardId(), "ChatController");
        if (chatController != null && chatController.getOpenTodoActionListener() != null) {
            chatController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));
            return;
        }

        // Otherwise an ActionEvent with code 108 and start-from tag 2 goes out on the default
        // EventBus, and the view is also asked to open the detail.
        com.belrazo.binder.core.event.ActionEvent actionEvent = new com.belrazo.binder.core.event.ActionEvent(todo, 108);
        Bundle bundle = new Bundle();
        bundle.putInt("arg_start_from_tag",
                2);
        actionEvent.setBundle(bundle);
        EventBus.getDefault().post(actionEvent);

        if (view != null) {
            view.openTodoDetail(todo);
        }
    }
    /* Presenter */

    @Override
    public void initialize(UserBinder userBinder) {
        this.userBinder = userBinder;
        this.todoInteractor = createTodoInteractor();
        this.todoSubscriber = new BinderInteractor3();
    }

    /**
     * Package-private, so a class in this package can supply another list interactor.
     */
    TodoListInteractor createTodoInteractor() {
        return new TodoListInteractorImpl();
    }

    @Override
    TodoInteractor newFlagInteractor() {
        return new TodoInteractorImpl();
    }

    @Override
    public void attachView(TodoListView view) {
        this.view = view;
        // The subscription needs only the board id, so a bare Binder with just that field is
        // built.
        Binder binder = new Binder();
        binder.setBoardId(userBinder.getBoardId());
        todoInteractor.subscribeBinder(binder, this);

        // The progress indicator is hidden on both success and error. On error, showError shows
        // the message and the view gets no onTodosLoaded call.
        showProgress();
        todoInteractor.loadTodos(new Callback<List<com.belrazo.binder.model.entity.BinderObject>>() {
            @Override
            public void onCompleted(List<com.belrazo.binder.model.entity.BinderObject> response) {
                Log.i(TAG3, "onCompleted called with: response = {}", response);
                hideProgress();
                // The view is read again when the callback runs, because cleanup may have set it
                // to null while the load was in flight.
                if (TodoListPresenterImpl.this.view != null) {
                    TodoListPresenterImpl.this.view.onTodosLoaded(response);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG3, "onError called with: errorCode = {}, message = {}", errorCode, errorMsg);
                hideProgress();
                showError(errorMsg);
            }
        });

        todoSubscriber.setListener(new BinderInteractorContract.BinderEventListener() {
            @Override
            public void onSubscribeFailed(int errorCode, String errorMessage) {
            }

            @Override
            public void onBinderLoaded(boolean isSubscribe) {
                // After the first binder load, the view gets the read-only state, and then the
                // listener removes itself, so later binder events no longer reach it.
                if (TodoListPresenterImpl.this.view != null) {
                    TodoListPresenterImpl.this.view.onEditableChanged(
                            isBinderReadOnly());
                }
                todoSubscriber.setListener(null);
            }

            @Override
            public void onBinderUpToDate() {
            }

            @Override
            public void onBinderDeleted() {
            }

            @Override
            public void onMemberEntered(BinderInteractorContract.SyncState syncState) {
            }

            @Override
            public void onThumbnailUpdated() {
            }

            @Override
            public void onBinderUpdated() {
            }

            @Override
            public void onBinderUnavailable(int errorCode, String errorMessage) {
            }

            // New members can change whether the binder is read-only, so editability is sent to
            // the view again.
            @Override
            public void onMembersAdded(List<Member> members) {
                if (TodoListPresenterImpl.this.view != null) {
                    TodoListPresenterImpl.this.view.onEditableChanged(
                            isBinderReadOnly());
                }
            }

            @Override
            public void onMembersRemoved(List<Member> members) {
            }

            @Override
            public void onMembersUpdated(List<Member> members) {
            }

            @Override
            public void onMemberTyping(Member member,
                                        long date) {
            }

            @Override
            public void onRoutingStatusUpdated() {
            }

            @Override
            public void onBinderNotAccessible(int errorCode,
                                            String errorMessage) {
            }
        });
        // The listener is set before subscribing, so the first onBinderLoaded is not missed.
        todoSubscriber.setBoardAndSubscribe(userBinder, null);
    }

    @Override
    public void onTodoListUpdated(List<com.belrazo.binder.model.entity.BinderObject> todoList) {
        Log.i(TAG3, "onTodoListUpdated called with: todoList = {}", todoList);
        if (view != null) {
            view.onTodosUpdated(todoList);
        }
    }

    @Override
    public void onTodoListCreated(List<com.belrazo.binder.model.entity.BinderObject> todoList) {
        Log.i(TAG3, "onTodoListCreated called with: todoList = {}", todoList);
        if (view != null) {
            view.onTodosCreated(todoList);
        }
    }

    @Override
    public void onTodoListDeleted(List<com.belrazo.binder.model.entity.BinderObject> todoList) {
        Log.i(TAG3, "onTodoListDeleted called with: todoList = {}", todoList);
        if (view != null) {
            view.onTodosDeleted(todoList);
        }
    }

    /**
     * Reads the stored binder each time it is called, so after the binder object changes, the
     * answer follows that change.
     */
    public boolean isBinderReadOnly() {
        return BinderUtils.isBinderReadOnly(userBinder);
    }

    @Override
    public void reorderTodo(com.belrazo.binder.model.entity.BinderObject todo, com.belrazo.binder.model.entity.BinderObject anchor) {
        Log.i(TAG3, "reorderTodo called with: moveTodo = {}, nextTodo = {}", todo, anchor);
        // Success is only logged; a failure goes to the view through showError.
        todoInteractor.reorderTodo(todo, anchor, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG3, "onCompleted called with: response = {}", response);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG3, "onError called with: errorCode = {}, message = {}", errorCode, errorMsg);
                showError(errorMsg);
            }
        });
    }

    @Override
    public void cleanup() {
        // The view is cleared first, so callbacks that arrive late see null and skip their view
        // updates. The null checks let cleanup run more than once.
        view = null;

        if (todoInteractor != null) {
            todoInteractor.cleanup();
            todoInteractor = null;
        }

        if (todoSubscriber != null) {
            todoSubscriber.cleanup();
            todoSubscriber = null;
        }
    }
}
