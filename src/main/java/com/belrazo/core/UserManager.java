package com.belrazo.core;

import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

/**
 * The signed-in user's data.
 */
public class UserManager {

    /**
     * The user's settings are properties of the signed-in user.
     */
    public OrgMember getSettings() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser();
    }
}
