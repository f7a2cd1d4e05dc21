/*
 * Holds the SSO options and the org id found for a typed domain. fetchOrgSsoOptions loads the
 * options and stores them, then looks up the domain's group and stores its id. Only after both
 * steps does it call back, so both getters are current when the callback runs.
 */
package com.belrazo.mepsdk.util;

import android.arch.lifecycle.ViewModel;

import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.SsoOptions;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.core.SessionManager;

/**
 * The single sign-on options and the org id of the org behind a portal URL the user typed
 * (multi-org builds).
 */
public class MoSSOViewModel extends ViewModel {
    /**
     * Starts as empty options rather than null, before any fetch.
     */
    private SsoOptions orgSsoOptions = new SsoOptions();
    private String orgId;

    public SsoOptions getOrgSsoOptions() {
        return orgSsoOptions;
    }

    public String getOrgId() {
        return orgId;
    }

    public void fetchOrgSsoOptions(String domain, Callback<SsoOptions> callback) {
        new AuthInteractorImpl().loadUserProfile(domain, new Callback<SsoOptions>() {
            @Override
            public void onCompleted(SsoOptions options) {
                orgSsoOptions = options;
                // A failed group lookup still completes the caller with the options. Only orgId is
                // cleared to null, so an id from an earlier domain isn't kept.
                SessionManager.getInstance().getGroupManager().retrieveGroup(domain, true, new Callback<GroupEntity>() {
                    @Override
                    public void onCompleted(GroupEntity group) {
                        orgId = group.getId();
                        callback.onCompleted(options);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        orgId = null;
                        callback.onCompleted(options);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                // If the options can't be loaded, neither field changes and the caller gets the
                // error.
                callback.onError(errorCode, message);
            }
        });
    }
}
