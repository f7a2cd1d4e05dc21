/*
 * Hands out new, empty org.json objects through a static helper.
 */
package com.belrazo.binder.core.util;

import org.json.JSONObject;

/**
 * JSON helpers.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static JSONObject newObject() {
        return new JSONObject();
    }
}
