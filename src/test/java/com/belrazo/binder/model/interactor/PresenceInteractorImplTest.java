/*
 * Checks that presence changes made through the session's PresenceManager reach its listeners as
 * user id, status and message. It also checks that an out-of-office window shows on the current
 * user and can be cleared. @Before logs out before signing in, so the session's managers belong to
 * the signed-in user U2.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Presence: a user's status changes and the org's listeners hear it. */
@RunWith(RobolectricTestRunner.class)
public class PresenceInteractorImplTest {

    @Before
    public void logIn() {
        // Drops any profile cached by another test before logging out.
        MyProfileInteractorImpl.getInstance().release();
        // a new session, so the session's managers are made for this user
        MyProfileInteractorImpl.getInstance().logout(new Result<>());
        Result<Void> login = new Result<>();
        new AuthInteractorImpl().setUserPrivacy("bob@acme.example", null, "Bob-pass-2", null, false, login);
        assertTrue(login.completed);
    }

    @Test
    public void aStatusChangeIsHeard() {
        PresenceManager presence = SessionManager.getInstance().getPresenceManager();
        final List<String> heard = new ArrayList<>();
        // Each change appends one line, so heard.get(1) below is the second change.
        presence.addPresenceListener(info -> heard.add(info.userId + " " + info.status + " " + info.message));

        Result<Void> set = new Result<>();
        presence.setStatus(200, "In a meeting", "", set);
        assertTrue(set.completed);
        // Only the setStatus change has been heard so far, tagged with U2 as the signed-in user.
        assertEquals(List.of("U2 200 In a meeting"), heard);

        // out of office for the next hour, then cleared
        long now = System.currentTimeMillis();
        // Starting 1000 ms in the past makes the window active at once, so the listener and the
        // current user reflect it right away. It ends 3,600,000 ms after now.
        presence.updateSelfPresence(now - 1000, now + 3600000, 400, "On leave", new Result<>());
        assertEquals("U2 400 On leave", heard.get(1));
        OrgMember me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        // The message is read from the same current-user entity the profile singleton holds.
        assertEquals("On leave", me.getOutOfOfficeMessage().message);
        presence.clearSelfPresence(new Result<>());
        Result<PresenceInteractor.PresenceInfo> fetched = new Result<>();
        presence.fetchStatus(me, fetched);
        // After clearing, the fetched status is back to the 200 set earlier.
        assertEquals(200, fetched.value.status);
    }
}
