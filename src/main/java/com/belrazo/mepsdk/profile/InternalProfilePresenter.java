/*
 * Feeds the own-profile view from the profile interactor singleton and the session's presence
 * manager. initialize registers the settings listener. attachView stores the view and shows the
 * current user, and when presence is enabled it also fetches the status and registers the presence
 * listener. detachView drops the view and cleanup removes both listeners. Each callback
 * null-checks the view, so results that arrive after detach are ignored.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.PresenceFeatures;
import com.belrazo.mepsdk.R;

final class InternalProfilePresenter implements ProfilePresenter2 {
    private final MyProfileInteractor settingsInteractor = MyProfileInteractorImpl.getInstance();
    /**
     * Re-reads the current user on every settings change instead of caching one.
     */
    private final MyProfileInteractor.SettingsListener settingsObserver = new MyProfileInteractor.SettingsListener() {
        @Override
        public void onSettingsChanged() {
            if (view != null) {
                view.showUserInfo(settingsInteractor.getCurrentUser());
            }
        }
    };

    private final PresenceManager presenceModel = SessionManager.getInstance().getPresenceManager();
    /**
     * Pairs each pushed presence with the current user, which onLoadResult needs for the
     * out-of-office start time.
     */
    private final PresenceManager.PresenceListener presenceObserver = new PresenceManager.PresenceListener() {
        @Override
        public void onPresenceChanged(PresenceInteractor.PresenceInfo presence) {
            if (view != null) {
                view.onLoadResult(presence, settingsInteractor.getCurrentUser());
            }
        }
    };

    private ProfileView2 view;

    @Override
    public boolean isEnabled() {
        // True only when the organization shows to-dos and the enable_todo feature flag is on. The
        // fragment uses it to pick the mentions label.
        return SessionManager.getInstance().getGroupManager().getOrganization().isShowTodo() && FeatureConfig.getInstance().isEnabled(R.bool.enable_todo);
    }

    @Override
    public void initialize(Void key) {
        settingsInteractor.addSettingsListener(settingsObserver);
    }

    @Override
    public void attachView(final ProfileView2 view) {
        this.view = view;

        final OrgMember member = settingsInteractor.getCurrentUser();
        if (this.view != null) {
            this.view.showUserInfo(member);
        }

        // When presence is off, nothing is fetched and no listener is added, so onLoadResult is
        // never called.
        if (PresenceFeatures.isPresenceEnabled()) {
            presenceModel.fetchStatus(member, new Callback<PresenceInteractor.PresenceInfo>() {
                @Override
                public void onCompleted(PresenceInteractor.PresenceInfo result) {
                    if (InternalProfilePresenter.this.view != null) {
                        // Passes the member captured at attach time, not a fresh lookup.
                        InternalProfilePresenter.this.view.onLoadResult(result, member);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });

            presenceModel.addPresenceListener(presenceObserver);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        settingsInteractor.removeSettingsListener(settingsObserver);
        presenceModel.removePresenceListener(presenceObserver);
    }
}
