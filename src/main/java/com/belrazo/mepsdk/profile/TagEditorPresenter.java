/*
 * Presenter contract over ActionStateView and UserEntity2 that writes a new value for a keyed user
 * tag.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserEntity2;

public interface TagEditorPresenter extends Presenter<ActionStateView, UserEntity2> {
    void updateTag(String key, String newValue);
}
