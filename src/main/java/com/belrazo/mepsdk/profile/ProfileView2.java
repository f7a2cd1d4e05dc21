/*
 * View contract for a ProfileView2 presenter: one callback delivers presence info with its user,
 * the other shows user details alone.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.PresenceInteractor;

public interface ProfileView2 extends BaseView {

    void onLoadResult(PresenceInteractor.PresenceInfo presenceInfo, OrgMember user);

    void showUserInfo(OrgMember user);
}
