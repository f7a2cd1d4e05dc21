package com.belrazo.binder.model.entity;

import com.belrazo.isdk.BinderSdk;

/**
 * A user waiting in a meeting's waiting room: an item of the binder's "waiting_users" list.
 */
public class MeetRecording extends BaseEntity {

    public MeetRecording(BinderSdk sdk, String objectId, String id) {
        super(sdk, objectId, id);
    }
}
