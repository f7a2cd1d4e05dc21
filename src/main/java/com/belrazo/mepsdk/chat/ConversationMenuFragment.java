/*
 * Resends a pending client's invitation through UserRelationInteractorImpl, by e-mail or by text
 * message depending on which button was tapped. The relation is looked up when a button is tapped,
 * from the contact cache and the conversation's first member other than the current user. Every
 * outcome ends the host activity with RESULT_OK, and "isSuccess" carries the real result. The
 * interactor is set up in onCreate and released in onDestroy.
 */
package com.belrazo.mepsdk.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

/**
 * Invitation menu of a pending client's conversation (argument "UserBinderVO"): resends the
 * invitation by email or by text message and finishes with "isSuccess".
 */
public class ConversationMenuFragment extends BaseFragment implements View.OnClickListener {
    private UserBinder binder;
    private UserRelationInteractorImpl interactor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument must hold a Parcels-wrapped UserBinderVO; it is converted to a UserBinder
        // once here.
        UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        binder = userBinderVO.toUserBinder();
        interactor = new UserRelationInteractorImpl();
        interactor.initialize(AccountProvider.getBinderSdk(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mep_fragment_conversation_menu, container, false);
        view.findViewById(R.id.conversation_menu_email).setOnClickListener(this);
        view.findViewById(R.id.conversation_menu_sms).setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        interactor.cleanup();
        super.onDestroy();
    }

    /**
     * The relation with the conversation's other member.
     */
    private UserRelation findRelation() {
        // Only the first member who is not the current user is looked up. The result is null if
        // every member is the current user or if the cache has no relation for that member.
        for (Member member : binder.getMembers()) {
            if (!member.isMyself()) {
                return SessionManager.getInstance().getContactCache().findRelation(member.getUserId());
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        UserRelation relation = findRelation();
        // With no relation to resend to, the screen ends at once with "isSuccess" false, and no
        // progress is shown.
        if (relation == null) {
            finishWithResult(false);
            return;
        }
        // The two flags are always opposite: the e-mail button sends only by e-mail, and the other
        // button sends only by text message.
        boolean byEmail = v.getId() == R.id.conversation_menu_email;
        showProgress();
        interactor.resendInvitationForInternalChannel(relation, byEmail, !byEmail, new Callback<String>() {
            @Override
            public void onCompleted(String result) {
                // Progress is hidden on both outcomes before the activity is finished.
                hideProgress();
                finishWithResult(true);
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                finishWithResult(false);
            }
        });
    }

    private void finishWithResult(boolean success) {
        // If the fragment has no host activity when the callback arrives, no result is set and
        // nothing is finished.
        Activity activity = getHostActivity();
        if (activity != null) {
            // The result code is always RESULT_OK, so callers must read "isSuccess" to know
            // whether the resend worked.
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("isSuccess", success));
            activity.finish();
        }
    }
}
