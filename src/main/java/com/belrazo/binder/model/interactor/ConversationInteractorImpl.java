/*
 * Picks, from the binders the session's binder manager holds, those that have a member whose user
 * id equals the user given to initialize. It completes the callback before load returns.
 * initialize must run first because load reads the stored user.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.BinderSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the shared binders among those the SDK core holds for the signed-in user.
 */
public class ConversationInteractorImpl implements ConversationInteractor {

    private UserEntity2 user;

    @Override
    public void initialize(BinderSdk sdk, UserEntity2 user) {
        this.user = user;
    }

    @Override
    public void load(Callback<List<UserBinder>> callback) {
        List<UserBinder> shared = new ArrayList<>();
        for (UserBinder binder : SessionManager.getInstance().getBinderManager().getBinders()) {
            for (Member member : binder.getMembers()) {
                // Members without a user id never match. The break adds each binder at most once,
                // even if the user appears in it twice.
                if (member.getUserId() != null && member.getUserId().equals(user.getUserId())) {
                    shared.add(binder);
                    break;
                }
            }
        }
        callback.onCompleted(shared);
    }

    @Override
    public void cleanup() {
        user = null;
    }
}
