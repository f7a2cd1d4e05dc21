package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Member;

import java.util.List;

/**
 * Shows the team the relation presenter keeps, and the calls started from it.
 */
public interface RelationView extends BaseView {
    void showItems(List<RelationItem> items);

    void onPresenceUpdated();

    void onCallStarted(Member peer);

    void onCallFailed();
}
