package com.belrazo.binder.model.entity;

/**
 * A binder as a meet lookup returns it: its id, and whether its meet has ended.
 */
public class BinderItem extends BaseEntity {

    private boolean meetEnded;

    public BinderItem(String boardId) {
        super(boardId, "");
    }

    public void setMeetEnded(boolean meetEnded) {
        this.meetEnded = meetEnded;
    }

    public String getSessionKey() {
        return getString("session_key");
    }

    public boolean isUCMeet() {
        return getBoolean("is_uc_meet");
    }
}
