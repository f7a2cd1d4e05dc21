/*
 * Backs the status list screen. It keeps a local copy of the presence templates in sync with the
 * PresenceManager through a listener, and it also owns a profile-level presenter of the same
 * simple name from the parent package. Lifecycle calls (initialize, attachView, detachView,
 * cleanup) are forwarded to that inner presenter after local work. getStatuses puts three built-in
 * statuses before stored templates. updateStatus sets the current status, and deleteStatus removes
 * one template and saves the whole list back.
 */
package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.SessionManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class PresencePresenterImpl implements PresencePresenter {
    private static final String TAG = "PresencePresenterImpl";

    private PresenceView view;

    private final PresenceManager statusManager;
    /**
     * Fully qualified because its simple name is the same as the interface this class implements.
     */
    private final com.belrazo.mepsdk.profile.PresencePresenter profilePresenter;

    private final PresenceStatus[] defaults = {
            PresenceStatus.defaultStatus(0),
            PresenceStatus.defaultStatus(1),
            PresenceStatus.defaultStatus(2)
    };

    /**
     * Holds the manager's templates, and both the listener and deleteStatus modify it.
     */
    private List<PresenceManager.PresenceTemplate> statuses = new ArrayList<>();

    private final PresenceManager.TemplateListener listener = new PresenceManager.TemplateListener() {
        @Override
        public void onTemplatesChanged(List<PresenceManager.PresenceTemplate> presenceTemplates) {
            statuses.clear();
            statuses.addAll(presenceTemplates);
            if (view != null) {
                view.refreshList();
            }
        }
    };

    PresencePresenterImpl(OrgMember session) {
        profilePresenter = new com.belrazo.mepsdk.profile.PresencePresenter(session);

        statusManager = SessionManager.getInstance().getPresenceManager();
        // Stays registered until cleanup, which must run so the manager stops calling into a dead
        // view.
        statusManager.addTemplateListener(listener);

        statuses.addAll(statusManager.getTemplates());
    }

    @Override
    public void initialize(Void v) {
        profilePresenter.initialize(null);
    }

    @Override
    public void detachView() {
        view = null;

        profilePresenter.detachView();
    }

    @Override
    public void cleanup() {
        statusManager.removeTemplateListener(listener);
        profilePresenter.cleanup();
    }

    @Override
    public void attachView(PresenceView view) {
        this.view = view;

        // Refreshes the list first, so the adapter gets defaults and templates even before any
        // presence info arrives.
        view.refreshList();

        profilePresenter.attachView(view);
    }

    @Override
    public void updateStatus(final PresenceStatus presence) {
        // Default statuses are sent with an empty title and description, so only the status value
        // applies. For example, selecting defaultStatus(1) calls setStatus with its status value,
        // "" and "".
        boolean isDefault = presence.isDefault();

        if (view != null) {
            view.showProgress();
        }

        statusManager.setStatus(presence.status,
                isDefault ? "" : presence.title,
                isDefault ? "" : presence.description,
                new Callback<Void>() {
                    @Override
                    public void onCompleted(Void v) {
                        Log.e("devuser", "onCompleted=======");
                        if (view != null) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        Log.e(TAG, "set status(status={}) failed, code={}, msg={}", presence, code, msg);
                        if (view != null) {
                            view.hideProgress();
                            view.showError(code);
                        }
                    }
                });
    }

    @Override
    public List<PresenceStatus> getStatuses() {
        // Keeps only templates where isError() is false. For example, four templates with one
        // flagged give 3 + 3 = 6 entries, defaults first.
        List<PresenceStatus> status = new ArrayList<>(defaults.length + statuses.size());
        status.addAll(Arrays.asList(defaults));

        for (PresenceManager.PresenceTemplate t : statuses) {
            if (!t.isError()) {
                status.add(PresenceStatus.fromTemplate(t));
            }
        }

        return status;
    }

    @Override
    public void deleteStatus(final PresenceStatus presence) {
        // Removes only the first matching template, and the list is changed before the save is
        // sent.
        Iterator<PresenceManager.PresenceTemplate> it = statuses.iterator();
        while (it.hasNext()) {
            if (presence.matches(it.next())) {
                it.remove();
                break;
            }
        }

        if (view != null) {
            view.showProgress();
        }

        // On success no refresh is requested here, and the view updates when the manager's
        // template listener fires.
        statusManager.saveTemplates(statuses, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "delete status(status={}, title={}, content={}) failed, code={}, msg={}",
                        presence.status, presence.title, presence.description, code, msg);
                if (view != null) {
                    view.hideProgress();
                    view.showError(code);
                }
            }
        });
    }
}
