/*
 * Collects a first name, last name and e-mail, keeps the Invite button enabled only while the
 * trimmed e-mail is valid, and on a tap sends one of two requests through a newly built user
 * relation interactor. A progress indicator covers the request and is hidden in every callback;
 * errors show the server message as a toast and leave the form as it was. Success either closes
 * the host activity or shows StartConversationFragment with the new relation.
 */
package com.belrazo.mepsdk.invitation.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.chat.StartConversationFragment;

import org.parceler.Parcels;

/**
 * Invites a client or an internal user (arguments arg_invite_client_from_timeline and
 * arg_invite_is_internal) by name and e-mail; Invite is enabled for a valid e-mail. An internal
 * user gets an invitation to join the org; a client becomes the user's contact, whose card then
 * offers to start a conversation.
 */
public class InvitationFragment extends BaseFragment implements View.OnClickListener {
    private EditText firstNameText;
    private EditText lastNameText;
    private EditText emailText;
    private View inviteButton;

    private boolean isInternal() {
        // Missing arguments count as a client invitation.
        return getArguments() != null && getArguments().getBoolean("arg_invite_is_internal", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_invitation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        firstNameText = view.findViewById(R.id.et_invite_first_name);
        lastNameText = view.findViewById(R.id.et_invite_last_name);
        emailText = view.findViewById(R.id.et_invite_email);
        inviteButton = view.findViewById(R.id.btn_invite);
        inviteButton.setOnClickListener(this);
        // The check runs on the trimmed text after every edit, so surrounding spaces never disable
        // the button; the name fields are not checked and may be sent empty.
        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                inviteButton.setEnabled(StringHelper.isValidEmail(s.toString().trim()));
            }
        });
    }

    @Override
    public void onClick(View v) {
        String firstName = firstNameText.getText().toString().trim();
        String lastName = lastNameText.getText().toString().trim();
        String email = emailText.getText().toString().trim();
        // A new interactor is built and initialized with the SDK from AccountProvider on every
        // tap, so no state is shared between two invitations.
        UserRelationInteractorImpl interactor = new UserRelationInteractorImpl();
        interactor.initialize(AccountProvider.getBinderSdk(), null);
        // Shown before the request starts; both callbacks of either branch hide it before doing
        // anything else.
        showProgress();
        if (isInternal()) {
            interactor.inviteInternal(firstName, lastName, email, null, null, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    hideProgress();
                    UiUtils.showToast(getContext(), R.string.Invite_Sent);
                    // An internal invitation ends the flow here: the host activity closes right
                    // after the toast.
                    getHostActivity().finish();
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                    UiUtils.showToast(getContext(), message);
                }
            });
        } else {
            interactor.createRelationWithoutDisplayId(firstName, lastName, email, null, null, null, new Callback<UserRelation>() {
                @Override
                public void onCompleted(UserRelation relation) {
                    hideProgress();
                    Bundle args = new Bundle();
                    // The relation is wrapped with Parceler under the key "UserRelationVO" and is
                    // the only value passed to StartConversationFragment.
                    args.putParcelable("UserRelationVO", Parcels.wrap(UserRelationVO.from(relation)));
                    UiUtils.showFragment(getHostActivity(), new StartConversationFragment(), args, true);
                }

                @Override
                public void onError(int errorCode, String message) {
                    // The fields keep their text on error, so the user can correct the input and
                    // tap Invite again.
                    hideProgress();
                    UiUtils.showToast(getContext(), message);
                }
            });
        }
    }
}
