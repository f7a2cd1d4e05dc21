/*
 * Answers whether the org's tags set the given key to true. It reads the tags from the profile
 * singleton and completes the callback at once.
 */
package com.belrazo.binder.model.interactor;

import org.json.JSONObject;

/**
 * Reads the web app's settings from the org's tags.
 */
public class ConfigInteractorImpl implements ConfigInteractor {

    @Override
    public String getConfigKey() {
        return "Enable_Universal_Link";
    }

    @Override
    public void fetchWebAppConfig(String key, Callback<Boolean> callback) {
        JSONObject tags = MyProfileInteractorImpl.getInstance().getOrgTags();
        // Missing tags or a missing key give false.
        callback.onCompleted(tags != null && tags.optBoolean(key, false));
    }
}
