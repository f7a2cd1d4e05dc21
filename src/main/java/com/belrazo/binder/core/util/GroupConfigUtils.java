/*
 * Builds a JSON text from an org's id, name, tags, caps and settings, with one static call and no
 * instances.
 */
package com.belrazo.binder.core.util;

import com.belrazo.binder.model.entity.GroupEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An org's configuration as one JSON text: its id, name, tags, caps and settings.
 */
public final class GroupConfigUtils {

    private GroupConfigUtils() {
    }

    public static String toJson(GroupEntity group) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", group.getGroupId());
            json.put("name", group.getName());
            json.put("group_tags", group.getGroupTags());
            json.put("group_caps", group.getGroupCaps());
            json.put("group_settings", group.getGroupSettings());
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }
}
