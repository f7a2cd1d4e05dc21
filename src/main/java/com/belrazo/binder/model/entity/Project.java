/*
 * Reads a project's name and its list of task strings from entity properties by key.
 */
package com.belrazo.binder.model.entity;

import java.util.List;

public class Project extends BaseEntity {
    public Project() {
    }

    public String getName() {
        return super.getStringProperty("name");
    }

    public List<String> getTasks() {
        return super.getStringListProperty("tasks");
    }
}
