/*
 * Serves teams as contacts. loadContacts cancels any earlier subscription, empties the team map,
 * registers an SDK handler under a new id and sends a subscribing RETRIEVE_LIST for "groups" on
 * the device id. onFailure responses fill the map and answer the caller through
 * handleRetrieveTeamsResponse. onComplete pushes are applied by handleTeamsUpdate as ADD, UPDATE
 * and DELETE operations, with batched listener calls. Lookups by user id or phone number scan the
 * members of the stored teams while holding the map's lock. cleanup cancels the subscription but
 * keeps the map.
 */
package com.belrazo.binder.model.interactor;

import android.telephony.PhoneNumberUtils;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TeamInteractor implements ContactInteractor {
    private static final String TAG = "TeamInteractor";
    /**
     * Taken once at construction; loadContacts refuses to run when it is null.
     */
    private BinderSdk binderSdk;
    private ContactListener listener;
    private String requestId;
    /**
     * Keyed by team id and final, so it is never null even though the lookups check it.
     */
    private final Map<String, Team> teams;

    public TeamInteractor() {
        this.teams = new HashMap();
        this.binderSdk = AccountProvider.getBinderSdk();
    }

    /**
     * Adds entries to the existing map, which loadContacts has already emptied, and keeps only
     * teams whose getType() returns 10. For example, groups a (type 10) and b (another type) leave
     * {a}, and the callback gets [a]. Success with no data or no "groups" still completes, with
     * the current values. A non-success status goes to onError with the response's code and
     * description. A null response produces no callback at all.
     */
    private void handleRetrieveTeamsResponse(JsonResponse response, final Callback<Collection<Team>> callback) {
        Log.i(TAG, "handelRetrieveTeamsResponse(), response={}", response);
        if (response == null) {
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
            JsonData jData = response.getData();
            if (jData != null) {
                List<JsonData> jTeams = jData.getObjectList("groups");
                if (jTeams != null) {
                    for (JsonData jTeam : jTeams) {
                        String teamId = jTeam.getString("id");
                        // The type is read from the constructed Team, not from the JSON entry.
                        final Team team = new Team(this.binderSdk.getDeviceId(), teamId);
                        if (team.getType() == 10) {
                            this.teams.put(teamId, team);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(this.teams.values());
                return;
            }
            return;
        }
        if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * ADD reuses a known team or creates and stores one, with no type filter, and reports it
     * either way. UPDATE is reported only for known teams and leaves the map unchanged. DELETE
     * removes the team and reports it only if it was present. Other operations, and non-success
     * responses, are ignored. For example, [ADD x, UPDATE unknown y, DELETE known z] gives
     * onContactsAdded([x]) and then onContactsRemoved([z]).
     */
    private void handleTeamsUpdate(JsonResponse response) {
        Log.i(TAG, "handleTeamsUpdate(), response={}", response);
        if (response == null) {
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
            JsonData jData = response.getData();
            if (jData != null) {
                List<JsonData> jTeams = jData.getObjectList("groups");
                if (jTeams != null) {
                    List<Team> addedTeams = null;
                    List<Team> updatedTeams = null;
                    List<Team> removedTeams = null;
                    for (JsonData jTeam : jTeams) {
                        String teamId = jTeam.getString("id");
                        String operation = jTeam.getString("operation");
                        Team team;
                        if ("ADD".equals(operation)) {
                            team = this.teams.get(teamId);
                            if (team == null) {
                                team = new Team(this.binderSdk.getDeviceId(), teamId);
                                this.teams.put(teamId, team);
                            }
                            if (addedTeams == null) {
                                addedTeams = new ArrayList();
                            }
                            addedTeams.add(team);
                        } else if ("UPDATE".equals(operation)) {
                            team = this.teams.get(teamId);
                            if (team != null) {
                                if (updatedTeams == null) {
                                    updatedTeams = new ArrayList();
                                }
                                updatedTeams.add(team);
                            }
                        } else if ("DELETE".equals(operation)) {
                            team = this.teams.remove(teamId);
                            if (team != null) {
                                if (removedTeams == null) {
                                    removedTeams = new ArrayList();
                                }
                                removedTeams.add(team);
                            }
                        }
                    }
                    // At most one call per kind, in the order added, updated, removed; empty or
                    // never-created lists are skipped.
                    if (this.listener != null) {
                        if (!(addedTeams == null || addedTeams.isEmpty())) {
                            this.listener.onContactsAdded(addedTeams);
                        }
                        if (!(updatedTeams == null || updatedTeams.isEmpty())) {
                            this.listener.onContactsUpdated(updatedTeams);
                        }
                        if (!(removedTeams == null || removedTeams.isEmpty())) {
                            this.listener.onContactsRemoved(removedTeams);
                        }
                    }
                }
            }
        }
    }

    private void unsubscribe() {
        if (!StringUtils.isEmpty(this.requestId)) {
            this.binderSdk.unsubscribe(this.requestId);
            this.requestId = null;
        }
    }

    @Override
    public void setListener(ContactListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadContacts(final Callback<Collection<Team>> callback) {
        if (this.binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        // The old subscription is cancelled and the map emptied before the new handler is
        // registered, so the fresh list replaces stale teams.
        unsubscribe();
        this.teams.clear();
        this.requestId = UUID.randomUUID().toString();
        this.binderSdk.subscribe(this.requestId, new BinderSdk.ErrorCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                TeamInteractor.this.handleTeamsUpdate(resp);
            }

            @Override
            public void onFailure(JsonResponse resp, String requestId) {
                TeamInteractor.this.handleRetrieveTeamsResponse(resp, callback);
            }
        });
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(this.requestId);
        request.setSubscribe(true);
        request.setObjectId(this.binderSdk.getDeviceId());
        request.putData("property", "groups");
        Log.v(TAG, "subscribe(), request={}", request);
        this.binderSdk.send(request);
    }

    /**
     * Returns the first member whose user id matches, in HashMap iteration order over the teams;
     * an empty id gives null.
     */
    @Override
    public UserEntity2 getContactById(String contactId) {
        if (StringUtils.isEmpty(contactId)) {
            return null;
        }
        if (this.teams != null) {
            synchronized (this.teams) {
                Collection<Team> teamCol = this.teams.values();
                if (teamCol != null) {
                    for (Team team : teamCol) {
                        List<TeamMember> members = team.getMembers();
                        if (members != null) {
                            for (UserEntity2 member : members) {
                                if (StringUtils.equals(member.getUserId(), contactId)) {
                                    return member;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public UserEntity2 findByPhoneNumber(String phoneNumber) {
        if (StringUtils.isEmpty(phoneNumber)) {
            return null;
        }
        if (this.teams != null) {
            synchronized (this.teams) {
                Collection<Team> teamCol = this.teams.values();
                if (teamCol != null) {
                    for (Team team : teamCol) {
                        List<TeamMember> members = team.getMembers();
                        if (members != null) {
                            for (UserEntity2 member : members) {
                                // PhoneNumberUtils.compare does a loose number match. The mobile,
                                // work and extension numbers are tried in that order, and the
                                // first member matching any of them is returned.
                                if (PhoneNumberUtils.compare(phoneNumber, member.getPhoneNumber()) || PhoneNumberUtils.compare(phoneNumber, member.getWorkPhoneNumber()) || PhoneNumberUtils.compare(phoneNumber, member.getExtensionPhoneNumber())) {
                                    return member;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void cleanup() {
        // Only unsubscribes; the teams and the listener stay, so lookups keep answering from the
        // last known map.
        unsubscribe();
    }
}
