package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a new template, or replaces the one being edited, in the user's saved templates; the
 * screen closes once they are saved, and stays open when saving fails.
 */
class OooEditPresenterImpl implements OooEditPresenter {

    private final PresenceStatus editing;
    private final PresenceManager statusManager = SessionManager.getInstance().getPresenceManager();
    private ClosableView view;

    /**
     * A null status makes a new template.
     */
    OooEditPresenterImpl(PresenceStatus editing) {
        this.editing = editing;
    }

    @Override
    public void initialize(Void data) {
    }

    @Override
    public void attachView(ClosableView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void saveMessage(int status, String title, String description) {
        List<PresenceManager.PresenceTemplate> templates = new ArrayList<>(statusManager.getTemplates());
        PresenceManager.PresenceTemplate template = new PresenceManager.PresenceTemplate(status, title, description);
        int index = -1;
        for (int i = 0; editing != null && i < templates.size(); i++) {
            if (editing.matches(templates.get(i))) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            templates.set(index, template);
        } else {
            templates.add(template);
        }
        statusManager.saveTemplates(templates, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.close();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // The screen stays open with what the user typed.
            }
        });
    }
}
