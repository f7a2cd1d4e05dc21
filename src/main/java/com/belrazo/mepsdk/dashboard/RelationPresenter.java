package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;

/**
 * The user's team: relations with their conversations, sorted, with presence; and audio calls to
 * them.
 */
public interface RelationPresenter extends Presenter<RelationView, Void> {
    void startAudioCall(UserBinder binder, UserRelation relation);
}
