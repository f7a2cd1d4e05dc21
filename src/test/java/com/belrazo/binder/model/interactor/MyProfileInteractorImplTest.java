/*
 * Exercises the profile interactor for the admin account of org O1: basic info updates, tag
 * listeners, password change and check, tokens and token login, feedback, badge clearing and
 * resource reads. @Before releases the profile singleton, signs in and stores the fresh instance
 * in the profile field, so every test reads the signed-in user. Tests that change shared server
 * data, such as name, phone or password, set it back at the end, so later logins and assertions
 * still hold. The sdk field exposes the device id and the server outbox for checks.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.isdk.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The signed-in user's profile, tags, tokens and resources against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileInteractorImplTest {
    /**
     * The cast holds only while AccountProvider returns a LocalBinderSdk; any other SDK would
     * throw ClassCastException when the test class is built.
     */
    private final LocalBinderSdk sdk = (LocalBinderSdk) AccountProvider.getBinderSdk();
    private MyProfileInteractor profile;

    @Before
    public void logIn() {
        MyProfileInteractorImpl.getInstance().release();
        Result<Void> login = new Result<>();
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, login);
        assertTrue(login.completed);
        // Taken after login, so this instance holds the signed-in user rather than the one
        // released above.
        profile = MyProfileInteractorImpl.getInstance();
    }

    @Test
    public void updateMyNameIsSeenThroughTheEntity() {
        Result<Void> result = new Result<>();
        profile.updateUserBasicInfo("Annie", "Lee-Park", "+15550100009", result);
        assertTrue(result.completed);
        // The full name is first and last name joined by one space: "Annie" + " " + "Lee-Park".
        assertEquals("Annie Lee-Park", profile.getCurrentUser().getName());
        assertEquals("+15550100009", profile.getUserPhoneNumber());
        assertEquals("O1", profile.getOrgId());
        assertTrue(profile.getCurrentUser().isAdmin());
        // Restores the first name, last name and phone that other tests expect. Its result is not
        // checked.
        profile.updateUserBasicInfo("Ann", "Lee", "+15550100001", new Result<>());
    }

    @Test
    public void tagSubscriptionGetsItsFirstReplyThenUpdates() {
        final List<String> heard = new ArrayList<>();
        profile.addTagListener(new MyProfileInteractor.TagListener() {
            @Override
            public void onTagAdded(UserTag tag) {
                heard.add("added " + tag.getKey() + "=" + tag.getValue());
            }

            @Override
            public void onTagUpdated(UserTag tag) {
                heard.add("updated " + tag.getKey() + "=" + tag.getValue());
            }

            @Override
            public void onTagDeleted(UserTag tag) {
                heard.add("deleted " + tag.getKey());
            }
        });
        profile.createUserTag("theme", "dark", new Result<>());
        profile.updateUserTag(profile.getTagByKey("theme"), "light", new Result<>());
        // The listener heard the create and then the update, in that order. No delete was issued,
        // so there is no deleted entry, and the theme tag stays on the server.
        assertEquals(List.of("added theme=dark", "updated theme=light"), heard);

        // a new subscription's first reply holds the tags made before it
        profile.release();
        profile = MyProfileInteractorImpl.getInstance();
        // The value is "light", not "dark", so the new subscription's first reply carries the last
        // update and not just the create.
        assertEquals("light", profile.getTagByKey("theme").getValue());
        assertTrue(profile.getUserRole() != null);
    }

    @Test
    public void changeAndVerifyPassword() {
        Result<Void> wrong = new Result<>();
        profile.changePassword("not-it", "Ann-pass-2", wrong);
        // A wrong old password fails through onError with 401, so completed stays false.
        assertEquals(401, wrong.errorCode);
        Result<Void> changed = new Result<>();
        profile.changePassword("Ann-pass-1", "Ann-pass-2", changed);
        assertTrue(changed.completed);
        Result<Void> verified = new Result<>();
        profile.verifyPassword("Ann-pass-2", verified);
        assertTrue(verified.completed);
        // Puts back the password the @Before login uses. Without this, the next test's login would
        // fail.
        profile.changePassword("Ann-pass-2", "Ann-pass-1", new Result<>());
    }

    @Test
    public void tokensLogInAndInvite() {
        Result<String> jwt = new Result<>();
        // A JWT is three parts joined by dots, so splitting on the escaped dot gives 3.
        MyProfileInteractorImpl.createJwt(3600, "hello", jwt);
        assertEquals(3, jwt.value.split("\\.").length);

        Result<String> access = new Result<>();
        // The access token is kept for the call after logout below.
        MyProfileInteractorImpl.getAccessToken(access);
        Result<String> invite = new Result<>();
        profile.createInviteToken(invite);
        assertTrue(invite.completed);

        // Logging out clears the SDK's device id, which is checked as null next.
        profile.logout(new Result<>());
        assertNull(sdk.getDeviceId());
        Result<Void> byToken = new Result<>();
        // After this logout call with the saved access token, the device id is U1 again and the
        // session manager is ready, so the token brings the session back.
        new AuthInteractorImpl().logout(access.value, byToken);
        assertTrue(byToken.completed);
        assertEquals("U1", sdk.getDeviceId());
        assertTrue(SessionManager.getInstance().isReady());
    }

    @Test
    public void feedbackBadgesAndResources() throws Exception {
        Result<Void> sent = new Result<>();
        profile.sendFeedback("Bug", "It crashed", "Ann", "ann@acme.example", sent);
        assertTrue(sent.completed);
        List<LocalServer.Message> outbox = sdk.getServer().getOutbox();
        // The feedback is read back as the newest outbox message. Only the body text is checked.
        assertTrue(outbox.get(outbox.size() - 1).text.contains("It crashed"));

        UserBinder board = new UserBinder("U1", "UB1");
        // Board UB1 of user U1 starts with 3 unread feeds. The batch clear brings the count on the
        // same object to 0.
        assertEquals(3, board.getUnreadFeedCount());
        MyProfileInteractorImpl.batchClearUserboardBadge(Collections.singletonList("UB1"), new Result<>());
        assertEquals(0, board.getUnreadFeedCount());

        Result<String> resource = new Result<>();
        // Org resource "1" resolves to a local file path, whose bytes are read back as text.
        profile.getOrgResource("1", resource);
        assertEquals("Welcome to Acme.", new String(Files.readAllBytes(new File(resource.value).toPath())));
        Result<String> missing = new Result<>();
        profile.readAppResource("https://acme.example/app/none.txt", missing);
        // An unknown app resource fails with 404 instead of completing.
        assertEquals(404, missing.errorCode);
    }
}
