/*
 * Contract to send an invitation by email and name, and to report a failure.
 */
package com.belrazo.binder.model.interactor;

public interface InvitationInteractor {
    void sendInvitation(String email, String firstName, String lastName);
    void reportError(int errorCode, String errorMessage);
}
