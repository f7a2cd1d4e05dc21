package com.belrazo.binder.ui.todo.creation;

import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.TodoListInteractor;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.ui.util.BinderUtils;

import java.util.List;

public class TodoCreationPresenterImpl extends BasePresenter<TodoCreationView, UserBinder>
        implements TodoCreationPresenter {

    private UserBinder userBinder;
    private TodoListInteractor createInteractor;
    private BinderInteractorContract listInteractor;

    @Override
    public void initialize(UserBinder userBinder) {
        this.userBinder = userBinder;
        createInteractor = newCreateInteractor();
        Binder binder = new Binder();
        binder.setBoardId(this.userBinder.getBoardId());
        // The subscription target is a fresh Binder holding only the user binder's board id.
        createInteractor.subscribeBinder(binder, null);
        listInteractor = newListInteractor();
    }

    /**
     * Package-private factory; a subclass in this package can override it to supply another
     * interactor.
     */
    TodoListInteractor newCreateInteractor() {
        return new TodoListInteractorImpl();
    }

    /**
     * Package-private factory for the interactor whose loaded binder feeds canCreateTodo.
     */
    BinderInteractorContract newListInteractor() {
        return new BinderInteractor3();
    }

    @Override
    public void attachView(TodoCreationView view) {
        super.attachView(view);

        //Get the permission and available of this todo list
        listInteractor.setListener(new BinderInteractorContract.BinderEventListener() {

            @Override
            public void onMembersRemoved(List<Member> memberList) {
            }

            @Override
            public void onBinderLoaded(boolean hasPermission) {
                // Events can arrive after the view is detached, so the view is checked for null.
                if (TodoCreationPresenterImpl.this.view != null) {
                    TodoCreationPresenterImpl.this.view.updateAddButton();
                }
            }

            @Override
            public void onMemberTyping(Member member, long flag) {

            }

            @Override
            public void onMembersUpdated(List<Member> memberList) {
                if (TodoCreationPresenterImpl.this.view != null) {
                    TodoCreationPresenterImpl.this.view.onTodoListChanged();
                }
            }

            @Override
            public void onBinderUpdated() {
                if (TodoCreationPresenterImpl.this.view != null) {
                    TodoCreationPresenterImpl.this.view.onTodoListChanged();
                }
            }

            @Override
            public void onMemberEntered(BinderInteractorContract.SyncState state) {

            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onThumbnailUpdated() {

            }

            @Override
            public void onMembersAdded(List<Member> memberList) {

            }

            @Override
            public void onRoutingStatusUpdated() {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onSubscribeFailed(int errorCode, String errorMessage) {

            }

            @Override
            public void onBinderUnavailable(int errorCode, String errorMessage) {

            }

            @Override
            public void onBinderNotAccessible(int errorCode, String errorMessage) {

            }
        });
        // Subscribes only after the listener is in place, so load events from this subscription
        // reach it.
        listInteractor.setBoardAndSubscribe(userBinder, null);
    }

    @Override
    public boolean canCreateTodo() {
        // True only when the binder is available, the binder loaded by listInteractor is not a
        // meet binder, and the user binder is not external; the onBinderLoaded callback makes the
        // view run this check again.
        return BinderUtils.isAvailable(userBinder) && !BinderUtils
                .isMeetBinder(listInteractor.getBinder()) && !BinderUtils
                .isExternalBinder(userBinder);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Each interactor is nulled after cleanup, so a second cleanup call skips it.
        if (createInteractor != null) {
            createInteractor.cleanup();
            createInteractor = null;
        }
        if (listInteractor != null) {
            listInteractor.cleanup();
            listInteractor = null;
        }
    }
}
