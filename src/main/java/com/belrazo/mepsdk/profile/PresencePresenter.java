/*
 * Shows one user's presence in an attached view from two sources: a one-off query to the session's
 * presence manager, and batch pushes from a listener registered on it. attachView sets the view,
 * queries, then registers. detachView and cleanup both unregister and clear the view, so later
 * results are dropped.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.SessionManager;
import com.belrazo.util.Log;

import java.util.Collection;

public class PresencePresenter implements PresenceContract {

    private static final String TAG = "PresencePresenter";
    private final UserEntity2 user;
    private final PresenceManager presenceManager;
    private PresenceView view;

    /**
     * The query result goes straight to the view; when no view is attached, it is discarded.
     */
    private final Callback<PresenceInteractor.PresenceInfo> queryCallback = new Callback<PresenceInteractor.PresenceInfo>() {
        @Override
        public void onCompleted(PresenceInteractor.PresenceInfo presenceInfo) {
            if (view != null) {
                view.showPresence(presenceInfo);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // Failures are only logged and the view is not told, so it keeps whatever it last
            // showed.
            Log.d(TAG, "query user(id={}) presence status failed, code={}, msg={}", user, errorCode, errorMsg);
        }
    };

    /**
     * A batch may carry updates for many users; only the first entry whose userId matches this
     * user is shown.
     */
    private final PresenceManager.BatchListener presenceListener = new PresenceManager.BatchListener() {
        @Override
        public void onPresenceBatch(Collection<PresenceInteractor.PresenceInfo> infos) {
            if (view == null) {
                return;
            }
            // handle presence status
            PresenceInteractor.PresenceInfo info = null;
            for (PresenceInteractor.PresenceInfo presenceInfo : infos) {
                if (user.getUserId().equals(presenceInfo.userId)) {
                    info = presenceInfo;
                    break;
                }
            }
            // found then show presence
            if (info != null) {
                view.showPresence(info);
            }
        }
    };

    public PresencePresenter(UserEntity2 user) {
        this.user = user;
        // Taken once here and reused for every later fetch and listener call.
        presenceManager = SessionManager.getInstance().getPresenceManager();
    }

    @Override
    public void initialize(Void data) {

    }

    @Override
    public void fetchPresence() {
        presenceManager.fetchStatus(user, queryCallback);
    }

    @Override
    public void attachView(PresenceView view) {
        this.view = view;

        // The view is set before querying, so a callback delivered synchronously still reaches it.
        presenceManager.fetchStatus(user, queryCallback);
        presenceManager.addBatchListener(presenceListener);
    }

    @Override
    public void detachView() {
        // Unregistering stops further batches; cleanup repeats the same two steps.
        presenceManager.removeBatchListener(presenceListener);
        view = null;
    }

    @Override
    public void cleanup() {
        presenceManager.removeBatchListener(presenceListener);
        view = null;
    }
}
