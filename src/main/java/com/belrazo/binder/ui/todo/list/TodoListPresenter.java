package com.belrazo.binder.ui.todo.list;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInfoInteractor;
import com.belrazo.binder.model.interactor.BinderInfoInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.TodoInteractor;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.interactor.TodoListInteractor;
import com.belrazo.binder.model.interactor.TodoLoadInteractor;
import com.belrazo.binder.model.interactor.TodoLoadInteractorImpl;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TodoListPresenter extends BasePresenter<TodoListView, UserBinder> implements TodoListPresenter2 {

    private static final String TAG = "TodoListPresenter";

    /**
     * Package-private so tests or subclasses can set it; null after cleanup, which processEvent
     * checks.
     */
    TodoLoadInteractor loadInteractor;

    private void loadAllTodos() {
        loadFilteredTodos(null, null);
    }

    /**
     * With both ids non-empty, the object matching both id and binder id is dropped even if it is
     * "old_todo"; every other object survives only if its type is "old_todo". Example: itemId "a",
     * binderId "b": an object with id "a" and binder "b" is removed, while id "a" with binder "c"
     * and type "old_todo" is kept.
     */
    private void loadFilteredTodos(final String itemId, final String binderId) {
        showProgress();
        loadInteractor.load(new Callback<List<BinderObject>>() {
            @Override
            public void onCompleted(List<BinderObject> binderObjectList) {
                Log.i(TAG, "onCompleted called with: response = {}", binderObjectList);
                // Removes through the iterator so the list can shrink during the loop; the list
                // handed to the callback is changed in place.
                Iterator<BinderObject> itemIt = binderObjectList.iterator();
                while (itemIt.hasNext()) {
                    BinderObject binderObject = itemIt.next();
                    if (!TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(binderId)
                            && TextUtils.equals(binderObject.getId(), itemId)
                            && TextUtils.equals(binderObject.getBinderId(), binderId)) {
                        itemIt.remove();
                    } else if (!binderObject.getType().equals("old_todo")) {
                        itemIt.remove();
                    }
                }
                hideProgress();
                // The view may have detached before the load finished.
                if(view != null){
                    view.onTodosLoaded(binderObjectList);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMsg);
                hideProgress();
                showError(errorMsg);
            }
        });
    }

    @Override
    public void updateTodoImportance(BinderObject binderTodo, boolean isFlag) {
        Log.i(TAG, "flagTodo called with: binderTodo = {}, isFlag = {}", binderTodo, isFlag);
        if (view != null) {
            view.showProgress();
        }
        // Dispatch by runtime type decides which interactor sends the flag change.
        if (binderTodo instanceof BinderTodo) {
            TodoInteractor interactor = newFlagInteractor();
            interactor.setTodo((BinderTodo) binderTodo, null);
            // Progress shown above is expected to be ended through the callback from
            // createCallback.
            interactor.setFlagged(isFlag, this.<Void>createCallback(Void.class, TAG));
        } else if (binderTodo instanceof BinderInfo) {
            BinderInfoInteractor interactor = new BinderInfoInteractorImpl();
            interactor.bind((BinderInfo) binderTodo, null, null, null, null);
            interactor.flag(isFlag, this.<Void>createCallback(Void.class, TAG));
        } else {
            if (view != null) {
                view.hideProgress();
            }
        }
    }

    @Override
    public void updateTodoStatus(BinderObject binderTodo, boolean isCompleted) {
        Log.i(TAG, "completeTodo called with: binderTodo = {}, isCompleted = {}", binderTodo, isCompleted);
        if (view != null) {
            view.showProgress();
        }
        // Same type dispatch as updateTodoImportance, but it changes completion.
        if (binderTodo instanceof BinderTodo) {
            TodoInteractor interactor = newFlagInteractor();
            interactor.setTodo((BinderTodo) binderTodo, null);
            interactor.setCompleted(isCompleted, this.<Void>createCallback(Void.class, TAG));
        } else if (binderTodo instanceof BinderInfo) {
            BinderInfoInteractor interactor = new BinderInfoInteractorImpl();
            interactor.bind((BinderInfo) binderTodo, null, null, null, null);
            interactor.complete(isCompleted, this.<Void>createCallback(Void.class, TAG));
        } else {
            if (view != null) {
                view.hideProgress();
            }
        }
    }

    @Override
    public void reorderTodo(BinderObject binderTodo1, BinderObject binderTodo2) {

    }

    @Override
    public void openTodo(BinderObject todo) {
        // The event is posted before the view opens the detail, and it carries arg_start_from_tag
        // set to 1.
        ActionEvent event = new ActionEvent(todo, 108);
        Bundle bundle = new Bundle();
        bundle.putInt("arg_start_from_tag", 1);
        event.setBundle(bundle);
        EventBus.getDefault().post(event);
        if(view != null) {
            view.openTodoDetail(todo);
        }
    }

    @Override
    public void initialize(UserBinder binderVo) {
        loadInteractor = newLoadInteractor();
        // Paired with the unregister in cleanup.
        EventBus.getDefault().register(this);
    }

    TodoLoadInteractor newLoadInteractor() {
        return new TodoLoadInteractorImpl();
    }

    TodoInteractor newFlagInteractor() {
        return new TodoInteractorImpl();
    }

    @Override
    public void attachView(TodoListView view) {
        super.attachView(view);
        // The interactor is subscribed before the first full load is requested.
        loadInteractor.subscribe();
        loadAllTodos();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        EventBus.getDefault().unregister(this);
        // Nulled so that events arriving after cleanup are ignored by processEvent.
        loadInteractor = null;
    }

    @Subscribe
    public void processEvent(ActionEvent event) {
        if (loadInteractor == null || event == null) {
            return;
        }
        if (event.getType() == 171) {
            if (loadInteractor instanceof TodoListInteractor) {
                return;
            }
            // Assumes type 171 events always carry a bundle; missing ids make loadFilteredTodos
            // fall back to plain "old_todo" filtering.
            Bundle bundle = event.getBundle();
            loadFilteredTodos(bundle.getString("ItemId"),
                    bundle.getString("BinderId"));
        }
    }
}
