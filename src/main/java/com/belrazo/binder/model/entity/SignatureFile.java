package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A file sent out for signatures: status 30 when completed, 40 when declined.
 */
public class SignatureFile extends FileEntity {

    public int getStatus() {
        return getInt("status");
    }

    /**
     * Every signer signed (status 30).
     */
    public boolean isCompleted() {
        return getStatus() == 30;
    }

    /**
     * The signed copy of a completed file, or null.
     */
    public FileEntity getSignedFile() {
        String id = getString("signed_file");
        if (id == null || id.isEmpty()) {
            return null;
        }
        FileEntity file = new FileEntity();
        file.setObjectId(objectId);
        file.setId(id);
        return file;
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

    public List<SignatureRequest> getSignatureRequests() {
        List<SignatureRequest> requests = new ArrayList<>();
        for (String id : getStringList("signees")) {
            requests.add(request(id));
        }
        return requests;
    }

    /**
     * The request of the signee whose turn it is; null when there is none.
     */
    public SignatureRequest getSignatureRequest() {
        String id = getString("current_signee");
        return id == null || id.isEmpty() ? null : request(id);
    }

    public long getUpdatedTime() {
        return getLong("updated_time");
    }

    public Binder getBinderObject() {
        Binder binder = new Binder();
        binder.setObjectId(objectId);
        return binder;
    }

    private SignatureRequest request(String id) {
        SignatureRequest request = new SignatureRequest();
        request.setObjectId(objectId);
        request.setId(id);
        return request;
    }

    /**
     * Every signer has signed (status 30).
     */
    public boolean isSigned() {
        return getStatus() == 30;
    }
}
