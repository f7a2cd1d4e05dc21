/*
 * Looks up, searches and updates members of the current user's organization through the Binder
 * SDK. Most requests and every Contact built here take their org id from MyProfileInteractorImpl.
 * Each operation builds an ApiRequest with a fresh random request id and runs it with execute, so
 * the result comes back asynchronously through a ResultCallback and is turned into Contact objects
 * or an error on the caller's Callback. Member entries are read from the response's group_users
 * list; the phone and email lookups keep only its first entry. cleanup releases any SDK
 * subscription the instance holds.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.OrderedEntity;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.BinderSdk.ResultCallback;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.isdk.json.JsonResponse.ResponseCode;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * To interact with the group members.
 */
public class OrgMemberInteractor implements PersonInteractor {
    private static final String LOG_TAG = "OrgMemberInteractor";

    /**
     * SDK client taken from AccountProvider once at construction; every request goes through it.
     */
    private BinderSdk apiClient;
    /**
     * Id of an SDK subscription to release on cleanup; null or empty means none is held.
     */
    private String subscriptionId;

    public OrgMemberInteractor() {
        this.apiClient = AccountProvider.getBinderSdk();
        new HashMap<>();
        new HashMap<>();
    }

    /**
     * Used by searchPersons. On SUCCESS it delivers a list of Contacts built from the group_users
     * entries, which is empty when the data or that list is absent. Any other status goes to
     * onError with the server's code and description. A null callback is skipped.
     */
    private void parseGroupMembers(JsonResponse resp, Callback<List<Contact>> callback) {
        if (resp.getStatus() == ResponseCode.SUCCESS) {
            List<Contact> newGroupMembers = new ArrayList<>();
            JsonData recData = resp.getData();
            if (null != recData) {
                List<JsonData> groupMembers = recData.getObjectList("group_users");
                if (groupMembers != null) {
                    for (JsonData jsonMem : groupMembers) {
                        String memId = jsonMem.getString("id");
                        Contact logicMember = new Contact();
                        // The org id is read for each member when the response is parsed, so it
                        // reflects the profile at that moment, not when the request was sent.
                        logicMember.setOrgId(MyProfileInteractorImpl.getInstance().getOrgId());
                        logicMember.setId(memId);
                        // A Contact that reports isInvalid() is dropped, so the list can be
                        // shorter than group_users.
                        if (logicMember.isInvalid()) {
                            continue;
                        }
                        newGroupMembers.add(logicMember);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(newGroupMembers);
            }
        } else { // invalid response
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Clearing the id after unsubscribing keeps a repeated cleanup from unsubscribing the same id
     * twice.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            apiClient.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }

    @Override
    public void getPersonByUniqueId(String phoneNumber, final Callback<Contact> callback) {
        // StringUtils.isEmpty treats null and "" alike, so both throw here synchronously, before
        // any request is built.
        if (StringUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Phone number should not be empty!");
        }
        final ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        // Paging is fixed at start 0 and limit 200, and only the first returned member is used
        // below.
        req.putData("start", 0);
        req.putData("limit", 200);
        req.putData("phone_number", phoneNumber);

        Log.i(LOG_TAG, "checkPhoneNumberRegistered(), req={}", req);
        apiClient.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    Contact member = null;
                    JsonData recData = resp.getData();
                    if (null != recData) {
                        List<JsonData> groupMembers = recData.getObjectList("group_users");
                        // With no data, no group_users or an empty list, member stays null, so
                        // onCompleted(null) signals not found rather than an error.
                        if (null != groupMembers && groupMembers.size() > 0) {
                            JsonData jsonMem = groupMembers.get(0);
                            if (null != jsonMem) {
                                String memId = jsonMem.getString("id");
                                member = new Contact();
                                ((BaseEntity) member).setOrgId(MyProfileInteractorImpl.getInstance().getOrgId());
                                ((BaseEntity) member).setId(memId);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(member);
                    }
                } else { // invalid response
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }

        });
    }

    @Override
    public void getPersonByContact(String domain, final String token, final Callback<Contact> callback) {
        // Resolves a token to a member. Unlike the other lookups, the callback is called without a
        // null check, so it must be non-null.
        final ApiRequest req = new ApiRequest("QUERY_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        // The domain option is added only when non-empty, while the token is added
        // unconditionally.
        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }
        req.putData("token", token);

        Log.d(LOG_TAG, "retrieveGroupMember(), req={}", req);
        apiClient.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {

                if (resp.isSuccess()) {
                    JsonData data = resp.getData();
                    if (data != null) {
                        String org_id = data.getString("group_id");
                        String mem_id = data.getString("group_user_id");
                        // A Contact is built only when both group_id and group_user_id are
                        // non-empty; if either is missing the call still succeeds, with null.
                        if (!TextUtils.isEmpty(org_id) && !TextUtils.isEmpty(mem_id)) {
                            Contact c = new Contact(org_id, mem_id);
                            callback.onCompleted(c);
                        } else {
                            Log.d(LOG_TAG, "retrieveGroupMember success, no group member found", resp);
                            callback.onCompleted(null);
                        }
                    } else {
                        Log.d(LOG_TAG, "retrieveGroupMember failed, no date field in response[{}]", resp);
                        // A success that has no data object is reported as error -1 rather than as
                        // not found.
                        callback.onError(-1, "no group member found");
                    }
                } else {
                    Log.d(LOG_TAG, "retrieveGroupMember failed, error response[{}] received", resp);
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());

                }

            }

        });
    }

    @Override
    public void searchPersons(OrderedEntity detail, String term, final int start,
                              final int limit, final Callback<List<Contact>> callback) {
        // Without an org id nothing is sent; the caller gets error 404 at once, on the calling
        // thread.
        if (StringUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            Log.w(LOG_TAG, "searchGroupMembers(), no org id!");
            if (callback != null) {
                callback.onError(404, "No org id");
            }
            return;
        }

        ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        if (detail != null) {
            // A detail entity's id is sent as the item id; a null term is sent as an empty
            // keyword, and start and limit pass through unchecked.
            req.setItemId(detail.getId());
        }
        req.putData("keyword", null == term ? "" : term);
        req.putData("start", start);
        req.putData("limit", limit);

        // search recursively when no item is given
        req.putData("recursively", null == detail);

        Log.d(LOG_TAG, "searchGroupMembers(), req={}", req);
        apiClient.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                parseGroupMembers(resp, callback);
            }

        });

    }



    @Override
    public void cleanup() {
        unsubscribe();
    }

    @Override
    public void getPerson(String email, final Callback<Contact> callback) {
        if (StringUtils.isEmpty(email)) {
            throw new IllegalArgumentException("Email should not be empty!");
        }
        final ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.putData("start", 0);
        req.putData("limit", 200);
        req.putData("email", email);

        Log.i(LOG_TAG, "checkEmailRegistered(), req={}", req);
        apiClient.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    Contact member = null;
                    JsonData recData = resp.getData();
                    if (null != recData) {
                        List<JsonData> groupMembers = recData.getObjectList("group_users");
                        if (null != groupMembers && groupMembers.size() > 0) {
                            JsonData jsonMem = groupMembers.get(0);
                            if (null != jsonMem) {
                                String memId = jsonMem.getString("id");
                                member = new Contact();
                                ((BaseEntity) member).setOrgId(MyProfileInteractorImpl.getInstance().getOrgId());
                                ((BaseEntity) member).setId(memId);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(member);
                    }
                } else { // invalid response
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sets a member's first and last name in the current org. The callback is required, because
     * both branches call it without a check; success completes with null.
     */
    public void updateGroupMember(String userID, String firstName, String lastName,
            final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_GROUP_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.putData("user_id", userID);
        req.putData("first_name", firstName);
        req.putData("last_name", lastName);
        Log.d(LOG_TAG, "updateGroupMember(), req={}", req);
        apiClient.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                Log.d(LOG_TAG, "updateGroupMember(), response={}", resp);
                if (resp.getStatus() != ResponseCode.SUCCESS) {
                    Log.d(LOG_TAG, "updateGroupMember failed, error response[{}] received", resp);
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }
                callback.onCompleted(null);
            }
        });
    }

}
