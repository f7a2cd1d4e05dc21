package com.belrazo.binder.config;

import com.belrazo.mepsdk.data.ContentPolicy;

/**
 * What the host app has configured for the SDK.
 */
public class AppConfig {

    private static ContentPolicy contentPolicy;

    /**
     * Null when the host app sets no policy: every content is accepted.
     */
    public static ContentPolicy getContentPolicy() {
        return contentPolicy;
    }
}
