/*
 * Loads projects for the existing-checklist screen and broadcasts the one the user picks.
 * initialize stores the flow and sets up a ChecklistInteractor; attachView then asks that
 * interactor for projects and forwards them to the view, so initialize must run first. selectItem
 * posts an ActionEvent on the default EventBus, and cleanup releases the interactor.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.Project;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.ChecklistInteractor;
import com.belrazo.binder.model.interactor.ChecklistInteractorImpl;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class ExistingChecklistPresenterImpl extends BasePresenter<ExistingChecklistView, BinderInfo> implements ExistingChecklistPresenter {
    private ChecklistInteractor interactor;
    BinderInfo flow;

    @Override
    public void selectItem(Project item) {
        // The project travels as the event payload to subscribers on the default bus; the
        // presenter keeps no record of the choice.
        ActionEvent action = new ActionEvent(item, 196);
        // Post the notification event.
        EventBus.getDefault().post(action);
    }

    @Override
    public void initialize(BinderInfo flow) {
        // A null flow leaves the interactor unset.
        if (flow == null) {
            return;
        }

        this.flow = flow;

        interactor = createInteractor();
        interactor.init(flow, null, null, null, null);
    }

    /**
     * Package-visible factory, so a subclass can supply a different interactor.
     */
    ChecklistInteractor createInteractor() {
        return new ChecklistInteractorImpl();
    }

    @Override
    public void attachView(ExistingChecklistView view) {
        super.attachView(view);

        this.view = view;

        interactor.fetchTasks(new Callback<List<Project>>() {
            @Override
            public void onCompleted(List<Project> list) {
                // The view may have been detached before the fetch completes, so it is checked
                // again here.
                if (ExistingChecklistPresenterImpl.this.view != null) {
                    ExistingChecklistPresenterImpl.this.view.showItems(list);
                }
            }

            @Override
            public void onError(int errCode, String msg) {

            }
        });
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void cleanup() {
        super.cleanup();

        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }
}
