/*
 * Keeps an object id and an optional item id and reads typed properties through the SDK's store
 * queries. Most id accessors, whatever their name, read or write the same two values. Downloads go
 * out as a single-property retrieve request with progress reported to the caller's callback. Two
 * entities are equal when their class, object id and item id all match.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * A view over one object of the SDK's store, or one item inside it: every property is read by
 * (object id, item id, key). The object id is also called the binder or parent id, the item id
 * also the id.
 */
public class BaseEntity {

    /**
     * Progress and result of a file download.
     */
    public interface EntityCallback {
        void onProgress(String requestId, long bytes, long total);

        void onError(String requestId, int errorCode, String message);

        void onCompleted(String requestId, String filePath);
    }

    /**
     * The SDK comes from AccountProvider when no other is given.
     */
    protected BinderSdk sdk;
    protected String objectId;
    protected String binderId;
    protected String itemId;
    /**
     * Always equal to itemId, because setId writes both.
     */
    protected String id;

    public BaseEntity() {
        this(AccountProvider.getBinderSdk(), null, null);
    }

    public BaseEntity(String objectId) {
        this(objectId, null);
    }

    public BaseEntity(String objectId, String itemId) {
        this(AccountProvider.getBinderSdk(), objectId, itemId);
    }

    public BaseEntity(BinderSdk sdk, String objectId, String itemId) {
        this.sdk = sdk;
        // Routed through the setters so the paired fields start out equal.
        setObjectId(objectId);
        setId(itemId);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        this.itemId = id;
    }

    public void setItemId(String itemId) {
        setId(itemId);
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        // binderId mirrors objectId, so subclasses reading either field get the same id.
        this.objectId = objectId;
        this.binderId = objectId;
    }

    public String getBinderId() {
        return objectId;
    }

    public void setBinderId(String binderId) {
        setObjectId(binderId);
    }

    public String getParentId() {
        return objectId;
    }

    public void setParentId(String parentId) {
        setObjectId(parentId);
    }

    public void setOrgId(String orgId) {
        setObjectId(orgId);
    }

    public String getAccountId() {
        return objectId;
    }

    private String item() {
        // A null item id becomes an empty one, so the query reads a property of the object itself.
        return itemId == null ? "" : itemId;
    }

    public String getString(String key) {
        return sdk.queryString(objectId, item(), key);
    }

    public String getStringProperty(String key) {
        return getString(key);
    }

    public int getInt(String key) {
        return sdk.queryInt(objectId, item(), key);
    }

    public int getIntProperty(String key) {
        return getInt(key);
    }

    public long getLong(String key) {
        return sdk.queryLong(objectId, item(), key);
    }

    public long getLongProperty(String key) {
        return getLong(key);
    }

    public boolean getBoolean(String key) {
        return sdk.queryBoolean(objectId, item(), key);
    }

    public boolean getBooleanProperty(String key) {
        return getBoolean(key);
    }

    public float getFloatProperty(String key, float defaultValue) {
        String value = getString(key);
        try {
            // "2.5" gives 2.5f, while null, "" or "abc" give defaultValue.
            return value == null || value.isEmpty() ? defaultValue : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public ArrayList<String> getStringList(String key) {
        ArrayList<String> list = sdk.queryList(objectId, item(), key);
        // A missing list comes back as a new, empty list, so callers can loop over it without a
        // null check.
        return list == null ? new ArrayList<>() : list;
    }

    public ArrayList<String> getStringListProperty(String key) {
        return getStringList(key);
    }

    /**
     * Downloads the file behind a property; the callback gets its local path.
     */
    public void downloadResource(String property, String requestId, BinderSdk.ResultCallback callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(requestId);
        req.setObjectId(objectId);
        req.setItemId(item());
        // One property per request, wrapped in a list.
        req.putData("properties", Collections.singletonList(property));
        // The callback also receives progress updates while the file arrives.
        req.setReportProgress(true);
        sdk.execute(req, callback);
    }

    public void downloadFile(String property, String requestId, BinderSdk.ResultCallback callback) {
        // downloadFile, downloadPicture and updateString all send this same retrieve request.
        downloadResource(property, requestId, callback);
    }

    public void downloadPicture(String property, String requestId, BinderSdk.ResultCallback callback) {
        downloadResource(property, requestId, callback);
    }

    public void updateString(String property, String requestId, BinderSdk.ResultCallback callback) {
        downloadResource(property, requestId, callback);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes keeps a Folder and a FileEntity with the same ids unequal.
        if (o == null || getClass() != o.getClass()) return false;
        BaseEntity that = (BaseEntity) o;
        return Objects.equals(objectId, that.objectId) && Objects.equals(itemId, that.itemId);
    }

    @Override
    public int hashCode() {
        // Built from the same two ids as equals, so equal entities hash alike.
        return Objects.hash(objectId, itemId);
    }
}
