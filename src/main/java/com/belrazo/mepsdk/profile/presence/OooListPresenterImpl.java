/*
 * Supplies the message list and the schedule and clear actions for the out-of-office screen. It
 * keeps a local copy of the presence templates, filled from the PresenceManager in the constructor
 * and replaced whenever the registered TemplateListener fires, until cleanup removes that
 * listener. attachView fetches the user's presence and hands it to the view. getOooMessages
 * combines two built-in messages with stored templates. Delete removes a template locally and
 * saves the whole list back. Save and disable change the user's own presence, and on success they
 * close the view through a shared callback.
 */
package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.SessionManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class OooListPresenterImpl implements OooListPresenter {
    private static final String TAG = "OooListPresenterImpl";

    private final OrgMember session;
    private PresenceInteractor.PresenceInfo state;

    private OooListView view;
    private final PresenceManager statusManager;

    /**
     * The two built-in messages, always listed first by getOooMessages.
     */
    private final PresenceStatus[] defaults = {
            PresenceStatus.defaultOooMessage(0),
            PresenceStatus.defaultOooMessage(1)
    };

    private List<PresenceManager.PresenceTemplate> statuses = new ArrayList<>();

    private final Callback<PresenceInteractor.PresenceInfo> queryCallback = new Callback<PresenceInteractor.PresenceInfo>() {
        @Override
        public void onCompleted(PresenceInteractor.PresenceInfo presence) {
            // A result that arrives after detachView is dropped, and the cached state is left
            // unchanged.
            if (view != null) {
                state = presence;
                view.showPresence(presence);
            }
        }

        @Override
        public void onError(int code, String msg) {
            Log.d(TAG, "query me presence status failed, code={}, msg={}", code, msg);
        }
    };

    private final PresenceManager.TemplateListener listener = new PresenceManager.TemplateListener() {
        @Override
        public void onTemplatesChanged(List<PresenceManager.PresenceTemplate> presenceTemplates) {
            // The whole list is replaced instead of merged, so templates removed elsewhere
            // disappear here as well.
            statuses.clear();
            statuses.addAll(presenceTemplates);
            if (view != null) {
                view.refreshList();
            }
        }
    };

    @Override
    public void initialize(Void v) {
    }

    /**
     * Shared by saveOooMessage and disableOooMessages. In both cases success closes the screen,
     * and failure shows an error and leaves it open.
     */
    private final Callback<Void> deleteCallback = new Callback<Void>() {

        @Override
        public void onCompleted(Void v) {
            if (view != null) {
                view.hideProgress();
                view.close();
            }
        }

        @Override
        public void onError(int code, String msg) {
            if (view != null) {
                view.hideProgress();
                view.showError(code);
            }
        }
    };

    OooListPresenterImpl(OrgMember session) {
        this.session = session;

        this.statusManager = SessionManager.getInstance().getPresenceManager();
        // Registered for the presenter's whole life, so cleanup must be called to unregister it.
        statusManager.addTemplateListener(listener);

        statuses.addAll(statusManager.getTemplates());
    }

    @Override
    public void deleteOooMessage(PresenceStatus status) {
        // Only the first matching template is removed, so any later duplicates stay.
        Iterator<PresenceManager.PresenceTemplate> it = statuses.iterator();
        while (it.hasNext()) {
            if (status.matches(it.next())) {
                it.remove();
                break;
            }
        }

        if (view != null) {
            view.showProgress();
        }

        // The list is changed before the save is sent, so the saved list already lacks the entry.
        // Its success refreshes the list but does not close the view.
        statusManager.saveTemplates(statuses, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                if (view != null) {
                    view.hideProgress();
                    view.refreshList();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "delete OOO message(title={}, content={}) failed, code={}, msg={}",
                        status.title, status.description, code, msg);
                if (view != null) {
                    view.hideProgress();
                    view.showError(code);
                }
            }
        });
    }

    @Override
    public void disableOooMessages() {
        if (view != null) {
            view.showProgress();
        }
        statusManager.clearSelfPresence(deleteCallback);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void saveOooMessage(long startsAt, long endsAt, PresenceStatus presence) {
        if (view != null) {
            view.showProgress();
        }
        // Only the status type and description are sent with the time range, and the title is not.
        statusManager.updateSelfPresence(startsAt, endsAt, presence.type, presence.description, deleteCallback);
    }

    @Override
    public void cleanup() {
        statusManager.removeTemplateListener(listener);
    }

    @Override
    public void attachView(OooListView view) {
        this.view = view;

        // Each attach starts a new fetch, and the result reaches the view through queryCallback.
        statusManager.fetchStatus(session, queryCallback);
    }

    @Override
    public List<PresenceStatus> getOooMessages() {
        // Keeps only templates whose isError() returns true. For example, five templates with two
        // flagged give 2 + 2 = 4 messages, defaults first.
        List<PresenceStatus> status = new ArrayList<>(defaults.length + statuses.size());
        status.addAll(Arrays.asList(defaults));

        for (PresenceManager.PresenceTemplate t : statuses) {
            if (t.isError()) {
                status.add(PresenceStatus.fromTemplate(t));
            }
        }

        return status;
    }
}
