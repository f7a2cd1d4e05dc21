/*
 * Declares the callbacks a settings screen implements so its presenter can push binder details,
 * the public switch state, a page count and role changes for a binder and user relation.
 */
package com.belrazo.mepsdk.chat;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.UserRelation;

public interface ChatSettingsView extends BaseView {

    void showBinderDetail(Contact binderDetail);

    void setSwitchChecked(final boolean isPublic);

    void showBinder(Contact binder);

    void showPageCount(int pageCount);

    void onRoleChanged(Binder binder, UserRelation userRelation);
}
