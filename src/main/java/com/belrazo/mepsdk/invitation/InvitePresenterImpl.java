/*
 * Implements the InvitePresenter lifecycle with empty bodies, so attaching, detaching, cleanup and
 * initialization change no state.
 */
package com.belrazo.mepsdk.invitation;

public class InvitePresenterImpl implements InvitePresenter {

    @Override
    public void attachView(InviteView view) {

    }

    @Override
    public void detachView() {

    }

    @Override
    public void cleanup() {

    }

    @Override
    public void initialize(Void context) {

    }
}
