package com.belrazo.binder.ui.util;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.ContactEntity;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import java.util.List;

/**
 * The signed-in user's standing on routing channels.
 */
public class BoardPermissionHelper {

    /**
     * The org's routing channel with this id when the user's org has it, else null (no role).
     */
    public static ContactEntity resolveBoardRole(long routingChannelId) {
        String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
        String channelId = String.valueOf(routingChannelId);
        List<String> channels = AccountProvider.getBinderSdk().queryList(orgId, "", "routing_channels");
        if (channels == null || !channels.contains(channelId)) {
            return null;
        }
        ContactEntity channel = new ContactEntity();
        channel.setOrgId(orgId);
        channel.setId(channelId);
        return channel;
    }
}
