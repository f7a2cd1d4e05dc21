/*
 * Base for deep-link handlers that keep the Uri they were built with and leave start and isReady
 * to subclasses; validateGroup looks up the group whose domain is the Uri's host and hands it to
 * the caller's callback.
 */
package app.link.base;

import android.net.Uri;

import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.core.SessionManager;

public abstract class LinkHandler {

    /**
     * The listener of a deep link handler.
     */
    public interface Listener {
        void onStart();

        void onFinish();

        void onCancelled();

        void hideProgress();

        void showProgress();
    }

    protected final Uri mUri;

    public LinkHandler(Uri uri) {
        this.mUri = uri;
    }

    public static void validateGroup(Uri uri, final com.belrazo.binder.model.interactor.Callback<GroupEntity> callback) {
        SessionManager.getInstance().getGroupManager().retrieveGroupByDomain(uri.getHost(), new com.belrazo.binder.model.interactor.Callback<GroupEntity>() {
            @Override
            public void onCompleted(GroupEntity groupEntity) {
                int status = groupEntity.getSubscriptionStatus();
                // Only subscription status 100 or 0 passes the group on; any other status reports
                // error -1 "invalid group" instead.
                if (status == 100 || status == 0)
                    callback.onCompleted(groupEntity);
                else
                    callback.onError(-1, "invalid group");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // The lookup's own error code and message are dropped, so callers see the same -1
                // "invalid group" as for a rejected status.
                callback.onError(-1, "invalid group");
            }
        });
    }

    public abstract void start();

    public abstract boolean isReady();

}
