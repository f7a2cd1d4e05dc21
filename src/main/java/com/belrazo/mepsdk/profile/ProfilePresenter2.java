/*
 * Presenter contract bound to ProfileView2 that also reports whether it is enabled.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.common.mvp.Presenter;

public interface ProfilePresenter2 extends Presenter<ProfileView2, Void> {

    boolean isEnabled();

}
