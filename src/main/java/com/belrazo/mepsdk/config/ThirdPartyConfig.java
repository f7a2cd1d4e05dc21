package com.belrazo.mepsdk.config;

import com.belrazo.sdk.common.ActionListener;

/**
 * What a host app may take over from the SDK's own screens.
 */
public class ThirdPartyConfig {
    private ActionListener<Void> createListener;

    /**
     * Null unless the host app starts new conversations itself.
     */
    public ActionListener<Void> getCreateListener() {
        return createListener;
    }

    public void setCreateListener(ActionListener<Void> listener) {
        createListener = listener;
    }
}
