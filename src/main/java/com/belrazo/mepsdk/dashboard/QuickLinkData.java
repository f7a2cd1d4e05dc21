/*
 * A plain holder for one quick link. The fields under SerializedName are read by Gson from the
 * matching JSON keys. binderId, feedId, createdTime and source have no SerializedName, and their
 * setters let code fill them after parsing. QuickLinkAdapter matches links by url, feedId and
 * binderId, so those fields decide which links an update replaces and which links a removal drops.
 */
package com.belrazo.mepsdk.dashboard;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A quick link: a web page or app the org lists for its users (read with Gson from the org's tags
 * or a feed), opened in the browser screen.
 */
public class QuickLinkData {
    /**
     * The names in SerializedName are the JSON keys, so a field can be renamed without changing
     * parsing, but changing a key does change it.
     */
    @SerializedName("name")
    private String name;
    @SerializedName("icon_url")
    private String iconUrl;
    @SerializedName("url")
    private String url;
    @SerializedName("type")
    private String type;
    /**
     * Primitive ints stay 0 when their key is absent from the JSON.
     */
    @SerializedName("open_type")
    private int openType;
    @SerializedName("target")
    private String target;
    @SerializedName("sort_order")
    private int sortOrder;
    @SerializedName("flags")
    private int flags;
    /**
     * Stays null, not empty, when the key is missing.
     */
    @SerializedName("platforms")
    private List<String> platforms;
    /**
     * Compared against a binder's board id when that binder's links are removed.
     */
    private String binderId;
    /**
     * Compared against deleted feeds' ids when the links those feeds posted are dropped.
     */
    private String feedId;
    private long createdTime;
    private int source;

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getOpenType() {
        return openType;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getFlags() {
        return flags;
    }

    public List<String> getPlatforms() {
        return platforms;
    }

    public String getBinderId() {
        return binderId;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }
}
