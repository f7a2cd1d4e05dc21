/*
 * A process-wide singleton that builds new binder-layer interactors for login and for the user's
 * binders. It also reloads branding terms for the org of ChatClientDelegateImpl's current base
 * domain: branding is reset first, then the group for that domain is retrieved, then terms are
 * loaded whether the lookup succeeds or fails.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.BinderLookup;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.core.SessionManager;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;

/**
 * Makes the interactors the SDK's front door works with.
 */
public class InteractorFactory {
    private static final InteractorFactory instance = new InteractorFactory();

    public static InteractorFactory getInstance() {
        return instance;
    }

    /**
     * Each call returns a new instance, so no interactor is shared between callers.
     */
    public UserInteractor makeLoginInteractor() {
        return new AuthInteractorImpl();
    }

    public BinderLookup makeUserBindersInteractor() {
        return new UserBindersInteractorImpl();
    }

    /**
     * After an account switch: reloads the wording (terms) for the org of the new base domain. Offline,
     * the org is read from the cache.
     */
    public void getMultiAccountTermReplacement(boolean offline, final Callback<Void> callback) {
        // Reset comes before the group lookup, so both loadTerms calls below run on reset
        // branding.
        BrandingManager.getInstance().reset();
        SessionManager.getInstance().getGroupManager().retrieveGroup(ChatClientDelegateImpl.getInstance().getBaseDomain(),
                offline, new Callback<GroupEntity>() {
                    @Override
                    public void onCompleted(GroupEntity group) {
                        BrandingManager.getInstance().loadTerms();
                        // The callback is optional; with null, the terms still load and only the
                        // notice is skipped.
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // Terms load on failure too, so the app still gets wording after a failed
                        // lookup; only the callback differs from the success path.
                        BrandingManager.getInstance().loadTerms();
                        if (callback != null) {
                            callback.onError(errorCode, message);
                        }
                    }
                });
    }
}
