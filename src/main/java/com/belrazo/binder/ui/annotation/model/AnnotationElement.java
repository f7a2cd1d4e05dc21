package com.belrazo.binder.ui.annotation.model;

import com.belrazo.binder.model.entity.BaseEntity;

/**
 * One drawn element of a page's annotations.
 */
public class AnnotationElement extends BaseEntity {

    /**
     * The user the element is assigned to, e.g. the signee of a sign field.
     */
    public String getAssigneeId() {
        return getString("assignee");
    }
}
