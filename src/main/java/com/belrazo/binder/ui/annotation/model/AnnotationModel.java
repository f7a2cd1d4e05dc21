package com.belrazo.binder.ui.annotation.model;

import com.belrazo.binder.model.entity.UserEntity2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The annotation state shared by a document's editing screens: the edit mode, the signee being
 * worked on, the users sign fields are assigned to, and the signature text.
 */
public class AnnotationModel {
    private static final AnnotationModel INSTANCE = new AnnotationModel();

    private int editMode = 0;
    private UserEntity2 signee;
    private String signeeId;
    private String signature;
    private final Map<String, UserEntity2> users = new LinkedHashMap<>();

    public static AnnotationModel getInstance() {
        return INSTANCE;
    }

    public int getEditMode() {
        return editMode;
    }

    /**
     * Also remembers the signee under its user id for findUser.
     */
    public void setSignee(UserEntity2 signee) {
        this.signee = signee;
        if (signee != null) {
            signeeId = signee.getUserId();
            users.put(signeeId, signee);
        }
    }

    /**
     * The signee is known only by this text (an email or id) until the server answers.
     */
    public void setSigneeId(String signeeId) {
        this.signeeId = signeeId;
    }

    public UserEntity2 findUser(String userId) {
        return userId == null ? null : users.get(userId);
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }
}
