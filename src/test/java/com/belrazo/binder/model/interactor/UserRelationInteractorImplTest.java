/*
 * Creates a client relation, confirms it and resends the invitation. Along the way it checks the
 * contact manager's org member listener, member search and the server outbox. @Before logs out
 * first, so a new session's managers belong to the admin account, then signs in and initializes
 * the interactor with the local SDK. Each run builds its email from System.nanoTime(), so
 * relations left by earlier runs on the same server do not match.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.core.BinderListener;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.isdk.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Inviting a client: the relation, its confirmation and the invitation, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserRelationInteractorImplTest {
    /**
     * The cast holds only while AccountProvider returns a LocalBinderSdk.
     */
    private final LocalBinderSdk sdk = (LocalBinderSdk) AccountProvider.getBinderSdk();
    private final UserRelationInteractorImpl relations = new UserRelationInteractorImpl();

    @Before
    public void logIn() {
        // a new session, so the session's managers are made for this user
        MyProfileInteractorImpl.getInstance().logout(new Result<>());
        Result<Void> login = new Result<>();
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, login);
        assertTrue(login.completed);
        // Initialized after login, with null as the second argument.
        relations.initialize(sdk, null);
    }

    @Test
    public void inviteAClientAndConfirmTheRelation() {
        final List<String> heard = new ArrayList<>();
        SessionManager.getInstance().getContactManager().addOrgMemberListener(new BinderListener<UserRelation>() {
            public void onLoaded(Collection<UserRelation> items) {
            }

            public void onCreated(Collection<UserRelation> items) {
                // Records only the first item of each batch: the email for creations, the relation
                // status for updates.
                heard.add("created " + items.iterator().next().getEmail());
            }

            public void onUpdated(Collection<UserRelation> items) {
                heard.add("updated " + items.iterator().next().getRelationStatus());
            }

            public void onDeleted(Collection<UserRelation> items) {
            }
        });
        String email = "eve" + System.nanoTime() + "@client.example";
        Result<UserRelation> created = new Result<>();
        // The last argument is the text the outbox invitation carries, as checked below.
        relations.createRelation("Eve", "Hart", "E-7", email, null, null, "Welcome aboard", created);
        assertTrue(created.completed);
        assertEquals("Eve Hart", created.value.getName());
        // A new relation starts at status 0.
        assertEquals(0, created.value.getRelationStatus());

        Result<String> confirmed = new Result<>();
        // Confirming completes with a non-null string and moves the same relation object to status
        // 100, so that object is updated in place.
        relations.confirmRelation(created.value, false, confirmed);
        assertNotNull(confirmed.value);
        assertEquals(100, created.value.getRelationStatus());
        // The listener heard exactly one creation, then one update.
        assertEquals(List.of("created " + email, "updated 100"), heard);
        // Member search for part of the first name finds the confirmed relation.
        assertTrue(SessionManager.getInstance().getContactManager().searchOrgMembers("eve").contains(created.value));

        List<LocalServer.Message> outbox = sdk.getServer().getOutbox();
        // The newest outbox message is the invitation: addressed to the new email, with the
        // welcome text as its body.
        LocalServer.Message invitation = outbox.get(outbox.size() - 1);
        assertEquals(email, invitation.to);
        assertEquals("Welcome aboard", invitation.text);

        // a resend keeps the binder and mails the client again
        Result<String> resent = new Result<>();
        relations.resendInvitationForInternalChannel(created.value, true, false, resent);
        // The resend completes with the same string as the confirm, and the newest outbox message
        // is again addressed to the client's email.
        assertEquals(confirmed.value, resent.value);
        assertEquals(email, outbox.get(outbox.size() - 1).to);

        Result<String> unknown = new Result<>();
        relations.confirmRelation(new UserRelation("U1", "R-none"), false, unknown);
        // A relation the server does not know fails with 404.
        assertEquals(404, unknown.errorCode);
    }
}
