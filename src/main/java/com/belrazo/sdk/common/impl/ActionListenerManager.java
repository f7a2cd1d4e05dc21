package com.belrazo.sdk.common.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * The objects an app registered for a key and a type, such as the MeetSession it follows for a
 * meet id.
 */
public class ActionListenerManager {

    private static final ActionListenerManager instance = new ActionListenerManager();

    private final Map<String, Object> objects = new HashMap<>();

    public static ActionListenerManager getInstance() {
        return instance;
    }

    public Object getObject(String key, String type) {
        return objects.get(type + "/" + key);
    }
}
