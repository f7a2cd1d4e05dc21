package com.belrazo.mepsdk.util;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.belrazo.binder.model.entity.SsoOptions;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.core.SessionManager;

/**
 * The single sign-on options of the app's org, shared by the screens of one activity. Fetched
 * options are also kept in the preferences ("moxo_idps", valid flag "idps_valid") for the next
 * start.
 */
public class SSOViewModel extends ViewModel {
    private final MutableLiveData<SsoOptions> ssoOptions = new MutableLiveData<>();

    public LiveData<SsoOptions> getSsoOptionsLiveData() {
        return ssoOptions;
    }

    public boolean hasSsoOptions() {
        return ssoOptions.getValue() != null;
    }

    /** The fetched options, or empty ones before any fetch. */
    public SsoOptions getSsoOptions() {
        return hasSsoOptions() ? ssoOptions.getValue() : new SsoOptions();
    }

    /** The options kept from an earlier fetch. */
    public SsoOptions getCachedSsoOptions() {
        return SsoHelper.parseSsoOptions((String) PreferenceHelper.get(AppResources.getAppContext(), "moxo_idps", ""));
    }

    public void loadSsoOptions(Callback<SsoOptions> callback) {
        SessionManager.getInstance().getGroupManager().fetchOrgSettings(new Callback<SsoOptions>() {
            @Override
            public void onCompleted(SsoOptions options) {
                PreferenceHelper.put(AppResources.getAppContext(), "moxo_idps", SsoHelper.toJson(options));
                PreferenceHelper.put(AppResources.getAppContext(), "idps_valid", Boolean.TRUE);
                ssoOptions.setValue(options);
                if (callback != null) {
                    callback.onCompleted(options);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }
}
