package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.Project;

import java.util.List;

/**
 * The checklists of a flow.
 */
public interface ChecklistInteractor {

    /**
     * Changes to the flow's checklists.
     */
    interface Listener {
        void onChecklistsUpdated(List<Project> checklists);
    }

    /**
     * Binds to the flow; any argument but the flow may be null.
     */
    void init(BinderInfo flow, Listener listener, Callback<List<Project>> checklistsCallback,
              Callback<Void> callback, String filter);

    void fetchTasks(Callback<List<Project>> callback);

    void cleanup();
}
