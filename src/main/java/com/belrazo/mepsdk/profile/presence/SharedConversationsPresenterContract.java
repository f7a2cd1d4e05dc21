package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserEntity2;

/**
 * The conversations the signed-in user shares with one user.
 */
interface SharedConversationsPresenterContract extends Presenter<SharedConversationsViewContract, UserEntity2> {
}
