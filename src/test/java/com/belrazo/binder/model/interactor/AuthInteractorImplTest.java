/*
 * Checks login, sign-up with an emailed code, password reset and portal lookup through
 * AuthInteractorImpl. Every call reports through a Result whose completed, errorCode and value
 * fields the tests read after the call returns. Emailed codes are read from the server's outbox,
 * which records each message with its address and code. A login's effect shows in the sdk's device
 * id. One test changes an account's password and then sets it back, leaving the account as it
 * found it.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.isdk.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Sign-in, sign-up and password reset against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AuthInteractorImplTest {
    private static final String DOMAIN = "acme.example";
    private final AuthInteractorImpl auth = new AuthInteractorImpl();
    /**
     * The cast fails with ClassCastException unless AccountProvider hands out the local sdk, whose
     * server and query methods the tests need.
     */
    private final LocalBinderSdk sdk = (LocalBinderSdk) AccountProvider.getBinderSdk();

    /**
     * setUserPrivacy with an email and password acts as a password login here.
     */
    private Result<Void> logIn(String email, String password) {
        Result<Void> result = new Result<>();
        auth.setUserPrivacy(email, null, password, null, false, result);
        return result;
    }

    /**
     * Returns the newest outbox message and fails the test if it went to another address; an empty
     * outbox makes get(-1) throw.
     */
    private LocalServer.Message lastMessageTo(String to) {
        List<LocalServer.Message> outbox = sdk.getServer().getOutbox();
        LocalServer.Message message = outbox.get(outbox.size() - 1);
        assertEquals(to, message.to);
        return message;
    }

    @Test
    public void logInChecksThePassword() {
        Result<Void> wrong = logIn("ann@acme.example", "not-her-password");
        // Wrong password gives 401, an unknown address gives 404 below.
        assertFalse(wrong.completed);
        assertEquals(401, wrong.errorCode);

        assertTrue(logIn("ann@acme.example", "Ann-pass-1").completed);
        // A successful login changes the device id, and the client login below expects a different
        // value, so each login replaces it.
        assertEquals("U1", sdk.getDeviceId());

        assertEquals(404, logIn("nobody@acme.example", "x").errorCode);

        // an org's app client logs in one of its members by unique id
        Result<Void> client = new Result<>();
        // One Result serves both calls, so after the second only completed is meaningful.
        auth.changePassword("acme-portal", "wrong", "O1", "bob", client);
        assertEquals(401, client.errorCode);
        auth.changePassword("acme-portal", "portal-secret", "O1", "bob", client);
        assertTrue(client.completed);
        assertEquals("U2", sdk.getDeviceId());
    }

    @Test
    public void registerWithACodeThenLogIn() {
        String email = "dan@acme.example";
        Result<Void> sent = new Result<>();
        // Asks for a code to be mailed to the address; the next line reads it back from the
        // outbox.
        auth.setUserRole(DOMAIN, email, null, 1, sent);
        assertTrue(sent.completed);
        String code = lastMessageTo(email).code;

        Result<Void> wrongCode = new Result<>();
        auth.registerUser(DOMAIN, email, false, "Dan-pass-4", "Dan", "Fox", null, null,
                code.equals("000000") ? "111111" : "000000", wrongCode);
        assertEquals(400, wrongCode.errorCode);

        // a new address has no member yet
        Result<com.belrazo.binder.model.entity.Contact> verified = new Result<>();
        auth.login(DOMAIN, email, code, verified);
        assertTrue(verified.completed);
        assertNull(verified.value);

        Result<Void> registered = new Result<>();
        // Registration with the real code succeeds, and the new password then works for a normal
        // login.
        auth.registerUser(DOMAIN, email, false, "Dan-pass-4", "Dan", "Fox", null, null, code, registered);
        assertTrue(registered.completed);
        assertTrue(logIn(email, "Dan-pass-4").completed);
        // Reads the email back from the record of the user who is now logged in.
        assertEquals(email, sdk.queryString(sdk.getDeviceId(), "", "email"));

        // a sign-up code goes to the address again, but it is not registered twice
        auth.setUserRole(DOMAIN, email, null, 1, sent);
        Result<Void> again = new Result<>();
        auth.registerUser(DOMAIN, email, false, "Dan-pass-5", "Dan", "Fox", null, null, lastMessageTo(email).code, again);
        // A fresh, valid code does not allow a second registration of the same address; the server
        // answers 409.
        assertEquals(409, again.errorCode);
    }

    @Test
    public void resetThePasswordWithACode() {
        String email = "cora@client.example";
        Result<Void> sent = new Result<>();
        auth.setUserRole(DOMAIN, email, null, 2, sent);
        assertTrue(sent.completed);
        String code = lastMessageTo(email).code;

        Result<Void> reset = new Result<>();
        // Sets a new password using the mailed code instead of the old password.
        auth.updateAccount(DOMAIN, email, false, code, "Cora-new-9", reset);
        assertTrue(reset.completed);
        // After the reset the old password is rejected with 401.
        assertEquals(401, logIn(email, "Cora-pass-3").errorCode);
        assertTrue(logIn(email, "Cora-new-9").completed);

        Result<Void> reused = new Result<>();
        auth.updateAccount(DOMAIN, email, false, code, "Cora-other-0", reused);
        // The code already used for the reset is rejected with 400, so codes are single use.
        assertEquals(400, reused.errorCode);
        auth.setUserRole(DOMAIN, email, null, 2, new Result<>());
        // Requests a fresh code and sets the password back to the one the test started with.
        auth.updateAccount(DOMAIN, email, false, lastMessageTo(email).code, "Cora-pass-3", new Result<>());
    }

    @Test
    public void unknownPortalAndSsoOptions() {
        Result<com.belrazo.binder.model.entity.SsoOptions> unknown = new Result<>();
        auth.loadUserProfile("nowhere.example", unknown);
        // A domain the server does not know yields error 3000.
        assertEquals(3000, unknown.errorCode);

        Result<com.belrazo.binder.model.entity.SsoOptions> none = new Result<>();
        auth.loadUserProfile(DOMAIN, none);
        assertTrue(none.completed);
        // A known domain without an identity provider still completes, with a null normalIdpId.
        assertNull(none.value.normalIdpId);
        assertNotEquals(null, none.value);
    }
}
