/*
 * Presenter contract for ProfileView that adds access to the profile user, a refresh call and a
 * profile-change notice.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.OrgMember;

public interface ProfilePresenter extends Presenter<ProfileView, Void> {
    OrgMember getProfileUser();

    void refreshProfile();

    void onProfileChanged();
}
