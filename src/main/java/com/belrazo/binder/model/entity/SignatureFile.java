package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A file sent out for signatures: status 30 when completed, 40 when declined.
 */
public class SignatureFile extends BaseEntity {

    public int getStatus() {
        return getInt("status");
    }

    public Member getOwner() {
        Member owner = new Member();
        owner.setObjectId(objectId);
        owner.setId(getString("owner"));
        return owner;
    }

    public boolean isSequential() {
        return getBoolean("sign_by_order");
    }

    public List<SignatureRequest> getRequests() {
        List<SignatureRequest> requests = new ArrayList<>();
        for (String id : getStringList("signees")) {
            requests.add(request(id));
        }
        return requests;
    }

    public SignatureRequest getCurrentRequest() {
        return request(getString("current_signee"));
    }

    private SignatureRequest request(String id) {
        SignatureRequest request = new SignatureRequest();
        request.setObjectId(objectId);
        request.setId(id);
        return request;
    }
}
