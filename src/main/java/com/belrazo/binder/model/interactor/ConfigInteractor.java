package com.belrazo.binder.model.interactor;

/**
 * The web app's settings the org keeps among its tags.
 */
public interface ConfigInteractor {
    /**
     * The tag that tells whether links open the app through the universal-link redirect.
     */
    String getConfigKey();

    void fetchWebAppConfig(String key, Callback<Boolean> callback);
}
