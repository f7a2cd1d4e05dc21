package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BaseEntity;

/**
 * Read access to stored session and settings values, plus registration of listeners for status,
 * settings and sync changes.
 */
public interface PreferenceStore {

    String getDeviceId();

    String getSessionId();

    boolean isLoggedIn();

    String getUserEmail();

    String getLanguage();

    String getDomain();

    String getServerUrl();

    void addStatusListener(BaseEntity.Listener listener);

    void addSettingsListener(BaseEntity.Listener listener);

    void removeSettingsListener(BaseEntity.Listener listener);

    void addSyncListener(BaseEntity.Listener listener);

    void removeSyncListener(BaseEntity.Listener listener);

    int getIntValue(String key, int defValue);

    void cleanup();

    String getLocalizedString(String pattern, String params);
}
