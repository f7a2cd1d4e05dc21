package com.belrazo.binder.model.vo;

import java.util.List;
import java.util.Map;

/**
 * Who to invite: e-mails, user ids, unique ids, teams, and unique ids of other orgs by org id.
 */
public class InviteesVO {
    private List<String> emails;
    private List<String> userIds;
    private List<String> uniqueIds;
    private List<String> teamIds;
    private Map<String, List<String>> orgUniqueIds;

    public List<String> getEmails() {
        return emails;
    }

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

    public List<String> getTeamIds() {
        return teamIds;
    }

    public Map<String, List<String>> getOrgUniqueIds() {
        return orgUniqueIds;
    }
}
