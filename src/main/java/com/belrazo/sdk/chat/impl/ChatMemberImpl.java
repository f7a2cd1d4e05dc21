package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.impl.UserImpl;

/**
 * A chat member over the binder member.
 */
public class ChatMemberImpl extends UserImpl implements ChatMember {

    public ChatMemberImpl(UserEntity2 member) {
        super(member);
    }
}
