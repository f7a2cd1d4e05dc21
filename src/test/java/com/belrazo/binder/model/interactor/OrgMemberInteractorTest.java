/*
 * Checks the org directory search and lookup, rename rights, routing channels and the team list,
 * signed in as user U2 in @Before. The page helper runs searchPersons for one contact per page and
 * asserts completion, so tests read contacts straight from its return. The rename test restores
 * the name it changes, and the team test switches to the admin account of O1 first.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Team;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collection;
import java.util.List;

/** The org directory and the user's teams against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrgMemberInteractorTest {
    private final OrgMemberInteractor members = new OrgMemberInteractor();

    @Before
    public void logIn() {
        MyProfileInteractorImpl.getInstance().release();
        Result<Void> login = new Result<>();
        new AuthInteractorImpl().setUserPrivacy("bob@acme.example", null, "Bob-pass-2", null, false, login);
        assertTrue(login.completed);
    }

    private List<Contact> page(String keyword, long start) {
        Result<List<Contact>> result = new Result<>();
        // The first argument is null and start is narrowed to int. A page size of 1 gives at most
        // one contact per call.
        members.searchPersons(null, keyword, (int) start, 1, result);
        assertTrue(result.completed);
        return result.value;
    }

    @Test
    public void searchByKeywordPageByPage() {
        // the seeded members' phone numbers; one member a page, each page after the last one's sequence
        long start = 0;
        // Expects U1, U2, U3 in that order. Each next page starts at the sequence of the contact
        // just seen, so the fourth search, after U3, comes back empty.
        for (String id : new String[]{"U1", "U2", "U3"}) {
            List<Contact> page = page("+155501000", start);
            assertEquals(id, page.get(0).getUserId());
            start = page.get(0).getSequence();
        }
        assertTrue(page("+155501000", start).isEmpty());

        Result<Contact> byEmail = new Result<>();
        members.getPerson("cora@client.example", byEmail);
        // Lookup by email finds U3.
        assertEquals("U3", byEmail.value.getUserId());
        Result<Contact> nobody = new Result<>();
        members.getPerson("nobody@acme.example", nobody);
        // An unknown email still completes, with a null value rather than an error.
        assertTrue(nobody.completed);
        assertNull(nobody.value);
    }

    @Test
    public void onlyAnAdminRenamesOthers() {
        Result<Void> refused = new Result<>();
        members.updateGroupMember("U1", "Anna", "Lee", refused);
        // Signed in as U2, renaming U1 is refused with 403, while renaming U2 itself succeeds
        // below.
        assertEquals(403, refused.errorCode);
        Result<Void> renamed = new Result<>();
        members.updateGroupMember("U2", "Bobby", "Ray", renamed);
        assertTrue(renamed.completed);
        // The lower-case keyword finds "Bobby", so the search matched regardless of case in this
        // case.
        assertEquals("Bobby", page("bobby", 0).get(0).getFirstName());
        // Restores the original first name for later tests.
        members.updateGroupMember("U2", "Bob", "Ray", new Result<>());
    }

    @Test
    public void routingChannelsOfTheOrg() {
        RoutingChannelInteractor channels = new RoutingChannelInteractor();
        Result<List<com.belrazo.binder.model.entity.ContactEntity>> none = new Result<>();
        channels.loadContacts(none);
        // Before any search has set an org, loadContacts fails with 400.
        assertEquals(400, none.errorCode);
        // Searching org O1 with a null callback sets up the channel list; loading then returns RC1
        // first.
        channels.searchContacts("O1", null);
        Result<List<com.belrazo.binder.model.entity.ContactEntity>> loaded = new Result<>();
        channels.loadContacts(loaded);
        assertEquals("RC1", loaded.value.get(0).getId());
        channels.cleanup();
    }

    @Test
    public void teamsListKeepsTeamsOnly() {
        // Switches to the admin account of O1 without checking the result. That account's list
        // holds exactly one team, named Sales.
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Result<>());
        Result<Collection<Team>> teams = new Result<>();
        TeamInteractor interactor = new TeamInteractor();
        interactor.loadContacts(teams);
        assertTrue(teams.completed);
        assertEquals(1, teams.value.size());
        assertEquals("Sales", teams.value.iterator().next().getName());
        interactor.cleanup();
    }
}
