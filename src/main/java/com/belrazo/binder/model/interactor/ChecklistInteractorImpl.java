/*
 * Lists a flow's checklists by sending a "RETRIEVE_LIST" request for the flow's "checklists"
 * property. Each returned id becomes a Project in the flow's object, and any whose name does not
 * begin with the filter is then dropped. init stores the flow and filter that fetchTasks reads
 * later, so init must come first.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.Project;
import com.belrazo.isdk.json.ApiRequest;

import java.util.Iterator;
import java.util.List;

/**
 * A flow's checklists, read as the flow's "checklists" list. A filter keeps those whose name
 * starts with it.
 */
public class ChecklistInteractorImpl implements ChecklistInteractor {

    private BinderInfo flow;
    private Listener listener;
    private String filter;

    @Override
    public void init(BinderInfo flow, Listener listener, Callback<List<Project>> checklistsCallback,
                     Callback<Void> callback, String filter) {
        this.flow = flow;
        this.listener = listener;
        this.filter = filter;
        // The fields are set before this fetch so that it already uses this flow and filter.
        // callback is completed with null afterwards, whatever the fetch's outcome.
        if (checklistsCallback != null) {
            fetchTasks(checklistsCallback);
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void fetchTasks(Callback<List<Project>> callback) {
        ApiRequest req = ApiRequests.build("RETRIEVE_LIST", flow.getObjectId(), flow.getId());
        req.putData("property", "checklists");
        ApiRequests.send(req, callback, data -> {
            List<Project> checklists = ApiRequests.items(data, "checklists", id -> {
                Project project = new Project();
                project.setObjectId(flow.getObjectId());
                project.setItemId(id);
                return project;
            });
            // A null filter keeps every checklist. Otherwise, with filter "QA", "QA review" stays
            // while "Intake" and an unnamed checklist are removed; filtering happens before the
            // list reaches the callback.
            if (filter != null) {
                for (Iterator<Project> it = checklists.iterator(); it.hasNext(); ) {
                    String name = it.next().getName();
                    if (name == null || !name.startsWith(filter)) {
                        it.remove();
                    }
                }
            }
            return checklists;
        });
    }

    @Override
    public void cleanup() {
        listener = null;
    }
}
