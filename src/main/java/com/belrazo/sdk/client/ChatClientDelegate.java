package com.belrazo.sdk.client;

import com.belrazo.sdk.appearance.AppearanceManager;

/**
 * What the host app has set up on the SDK's client.
 */
public interface ChatClientDelegate {

    AppearanceManager getAppearanceManager();
}
