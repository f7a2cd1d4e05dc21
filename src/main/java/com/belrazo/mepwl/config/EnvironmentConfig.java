package com.belrazo.mepwl.config;

import com.belrazo.mepwl.R;
import com.belrazo.binder.ui.app.AppResources;

/** The environment the app talks to: its client id from the app's settings. */
public class EnvironmentConfig {
    private final String clientId;

    private EnvironmentConfig(String clientId) {
        this.clientId = clientId;
    }

    public static EnvironmentConfig create() {
        return new EnvironmentConfig(AppResources.getString(R.string.moxo_client_id));
    }

    public String getClientId() {
        return clientId;
    }
}
