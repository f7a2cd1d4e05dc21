package com.belrazo.mepwl.anonymous;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.common.mvp.Presenter;

/**
 * Drives the anonymous join screen: it looks up a meet by session key, joins it, and reports
 * outcomes through AnonymousEnterNameView.
 */
interface AnonymousEnterNamePresenter extends Presenter<AnonymousEnterNameView, Binder> {

    /**
     * Query the meet with session key
     *
     * @param sessionCode session key of the meet
     */
    void queryMeet(String sessionCode);

    /**
     * Join anonymous Meet with name, email and password.
     *
     * @param email       email address
     * @param name        user name
     * @param password    meet password
     * @param sessionCode sessionKey
     */
    void joinAnonymously(String email, String name, String password, String sessionCode);

    void destroy();
}
