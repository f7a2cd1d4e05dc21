package com.belrazo.mepsdk.data;

import java.util.List;

/**
 * Limits on the files a user may send: a max size in bytes (0 for none) and the allowed
 * extensions (null for all).
 */
public class ContentPolicy {

    private long maxSize;
    private List<String> allowedTypes;

    public long getMaxSize() {
        return maxSize;
    }

    public List<String> getAllowedTypes() {
        return allowedTypes;
    }
}
