/*
 * Serves an org's properties from a JSON group object passed in with its domain, not from the
 * SDK's store, by overriding the four typed getters. The constructor sets the group and domain
 * fields before it loads the tag, caps and group settings.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.BinderSdk;

import org.json.JSONObject;

/**
 * An org read from its web page (https://domain/group) rather than from the SDK's store: every
 * property comes from that page's group object.
 */
public class Group2 extends GroupEntity {
    private final JSONObject group;
    private final String domain;

    public Group2(BinderSdk sdk, String domain, JSONObject group) {
        super(sdk, group.optString("id"));
        this.group = group;
        this.domain = domain;
        tagSettings.load(getGroupTags());
        capsSettings.load(getGroupCaps());
        groupSettings.load(getGroupSettings());
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String getString(String key) {
        // A missing key gives null here rather than the empty string optString would return.
        return group == null || !group.has(key) ? null : group.optString(key);
    }

    @Override
    public int getInt(String key) {
        return group == null ? 0 : group.optInt(key);
    }

    @Override
    public long getLong(String key) {
        return group == null ? 0 : group.optLong(key);
    }

    @Override
    public boolean getBoolean(String key) {
        return group != null && group.optBoolean(key);
    }
}
