/*
 * Holds invitee lists and hands them between callers. Each setter keeps the list it is given and
 * each getter returns that same list, not a copy, so a change made by either side shows on both.
 * Every field starts null, so a reader of any list must allow for null.
 */
package com.belrazo.binder.model.vo;

import java.util.List;
import java.util.Map;

/**
 * Who to invite: e-mails, user ids, unique ids, teams, and unique ids of other orgs by org id.
 */
public class InviteesVO {
    /**
     * Stays null until setEmails is called; there is no empty default.
     */
    private List<String> emails;
    private List<String> userIds;
    private List<String> uniqueIds;
    private List<String> teamIds;
    private Map<String, List<String>> orgUniqueIds;
    private List<String> nonOrgEmails;
    private List<String> phoneNumbers;
    private List<String> displayNames;
    private List<String> contactIds;

    public List<String> getEmails() {
        return emails;
    }

    /**
     * Stores the caller's list as is; passing null clears it.
     */
    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public void setUniqueIds(List<String> uniqueIds) {
        this.uniqueIds = uniqueIds;
    }

    public List<String> getDisplayNames() {
        return displayNames;
    }

    public void setDisplayNames(List<String> displayNames) {
        this.displayNames = displayNames;
    }

    public List<String> getContactIds() {
        return contactIds;
    }

    public void setContactIds(List<String> contactIds) {
        this.contactIds = contactIds;
    }

    public List<String> getTeamIds() {
        return teamIds;
    }

    public void setTeamIds(List<String> teamIds) {
        this.teamIds = teamIds;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    /**
     * Returns the stored map unchanged, which may be null, so callers check before iterating it.
     */
    public Map<String, List<String>> getOrgUniqueIds() {
        return orgUniqueIds;
    }

    /**
     * E-mails of invitees outside any org.
     */
    public List<String> getNonOrgEmails() {
        return nonOrgEmails;
    }
}
