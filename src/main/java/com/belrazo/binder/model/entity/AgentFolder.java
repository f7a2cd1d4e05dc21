/*
 * Reads an agent folder's name, type, times, size and local path from the store. It builds child
 * entries from the "children" ids and starts a download of its "file" property.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.core.ResourceDownloadCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A folder of agent files.
 */
public class AgentFolder extends BaseEntity {

    public String getName() {
        return getString("name");
    }

    /**
     * 10 a file, 20 a folder, 30 a drive.
     */
    public int getType() {
        return getInt("type");
    }

    public long getModifiedTime() {
        return getLong("modified_time");
    }

    public long getSize() {
        return getLong("size");
    }

    public long getTimestamp() {
        return getLong("timestamp");
    }

    public String getLocalPath() {
        return getString("local_path");
    }

    public List<AgentFolder> getChildren() {
        // Each child shares this folder's object id and takes one listed id as its item id; with
        // no "children" the list is empty.
        List<AgentFolder> children = new ArrayList<>();
        for (String id : getStringList("children")) {
            AgentFolder child = new AgentFolder();
            child.setObjectId(objectId);
            child.setId(id);
            children.add(child);
        }
        return children;
    }

    public void download(EntityCallback callback) {
        // Each call gets a fresh random request id, so overlapping downloads are told apart by id.
        downloadResource("file", UUID.randomUUID().toString(), new ResourceDownloadCallback("file", callback));
    }
}
