package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;

/**
 * A team member on the dashboard: the user's relation with them and, once there is one, their
 * conversation binder.
 */
public class RelationItem {
    private UserRelation relation;
    private UserBinder binder;

    public UserRelation getRelation() {
        return relation;
    }

    public void setRelation(UserRelation relation) {
        this.relation = relation;
    }

    public UserBinder getBinder() {
        return binder;
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }
}
