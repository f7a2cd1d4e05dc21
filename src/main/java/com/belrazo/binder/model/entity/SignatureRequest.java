/*
 * Wraps a signature request held by the SDK, reading its own fields by key and building related
 * objects on demand. Elements come from a RETRIEVE_LIST request whose callback fills the list that
 * getElements returns. The signature file and the actor are lightweight handles that point back at
 * this request's object id. getActor keeps the last actor and its matching member, so both are
 * rebuilt only when the stored actor id changes. getSignatureStatus combines this request's own
 * flags with the state of its signature file to pick a status code.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;

public class SignatureRequest extends BaseEntity {
    /**
     * Last actor handle built by getActor. It is replaced when the stored actor id differs and
     * cleared when that id is empty.
     */
    public UserEntity2 actor;
    /**
     * Member whose user id matches the actor, looked up only when the actor is rebuilt. It is null
     * when no member matches, and getActor then falls back to actor.
     */
    private Member actorMember;

    /**
     * Searches a binder keyed by this object id. It checks getMembers first, then getAllMembers,
     * and returns the first member with an equal user id, or null when neither list has one.
     */
    private Member findMember(String userId) {
        Binder binder = new Binder();
        binder.setParentId(this.objectId);
        for (Member member : binder.getMembers()) {
            if (member.getUserId().equals(userId)) {
                return member;
            }
        }
        for (Member member : binder.getAllMembers()) {
            if (member.getUserId().equals(userId)) {
                return member;
            }
        }
        return null;
    }

    public String getDeclineReason() {
        return getString("msg");
    }

    public int getElementsCount() {
        return super.getInt("elements_count");
    }

    /**
     * Turns each object returned for the elements property into a SignatureElement with its id and
     * this object as parent. The list is returned right after execute is called, so it holds
     * whatever the callback has added by then. A non-success status or a missing elements list
     * leaves it empty.
     */
    public List<SignatureElement> getElements() {
        final ArrayList elements = new ArrayList();
        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setItemId(this.itemId);
        apiRequest.setObjectId(this.objectId);
        apiRequest.putData("property", "elements");
        this.sdk.execute(apiRequest, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse jsonResponse, String requestId) {
                if (jsonResponse.getStatus() != JsonResponse.ResponseCode.SUCCESS) {
                    return;
                }
                JsonData data = jsonResponse.getData();
                List<JsonData> objectList = data.getObjectList("elements");
                if (objectList != null) {
                    for (JsonData jsonData : objectList) {
                        String elementId = jsonData.getString("id");
                        SignatureElement signatureElement = new SignatureElement();
                        signatureElement.setId(elementId);
                        signatureElement.setParentId(SignatureRequest.this.objectId);
                        elements.add(signatureElement);
                    }
                }
            }
        });
        return elements;
    }

    public boolean isCompleted() {
        // True only when the request is submitted with at least one submitted element; submitted
        // with a count of 0 gives false.
        if (isSubmitted() && getSubmittedElementsCount() > 0) {
            return true;
        }
        return false;
    }

    public boolean isSubmitted() {
        return super.getBoolean("is_submitted");
    }

    public boolean isAnonymous() {
        return super.getBoolean("is_anonymous");
    }

    public SignatureFile getSignatureFile() {
        String signatureId = getString("current_signature");
        // An empty or missing current_signature id means there is no file, so null is returned.
        if (!StringUtils.isEmpty(signatureId)) {
            SignatureFile signatureFile = new SignatureFile();
            signatureFile.setId(signatureId);
            signatureFile.setParentId(this.objectId);
            return signatureFile;
        }
        return null;
    }

    public int getSubmittedElementsCount() {
        return super.getInt("submitted_elements_count");
    }

    /**
     * A new actor is built, and its member searched for, only when the actor id differs from the
     * cached actor's id, so repeated calls skip the member search. Returns the matched member when
     * there is one, otherwise the plain actor. An empty actor id clears both and returns null.
     */
    public UserEntity2 getActor() {
        String actorId = super.getString("actor");
        if (!StringUtils.isEmpty(actorId)) {
            UserEntity2 oldActor = this.actor;
            if (oldActor == null || !StringUtils.equals(oldActor.getId(), actorId)) {
                UserEntity2 newActor = new UserEntity2(this.objectId, actorId);
                this.actor = newActor;
                this.actorMember = findMember(newActor.getUserId());
            }
        } else {
            this.actor = null;
            this.actorMember = null;
        }
        UserEntity2 member = this.actorMember;
        return member != null ? member : this.actor;
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public int getSignatureStatus() {
        SignatureFile signatureFile = getSignatureFile();
        // Gives 0 when there is no signature file or when the file's request list does not contain
        // this request by equals.
        if (signatureFile == null || !signatureFile.getSignatureRequests().contains(this)) {
            return 0;
        }
        if (isSubmitted()) {
            // Within this branch isSubmitted() is true, so the result is 4 when at least one
            // element was submitted and 3 when none were.
            return (!isSubmitted() || getSubmittedElementsCount() != 0) ? 4 : 3;
        } else if (signatureFile.getStatus() == 40) {
            return 5;
        } else {
            // For a non-sequential file every unsubmitted request gets 2. For a sequential file
            // only the request equal to the file's current request gets 2, and the rest get 1.
            if (!signatureFile.isSequential()) {
                return 2;
            }
            if (equals(signatureFile.getSignatureRequest())) {
                return 2;
            }
            return 1;
        }
    }
}
