/*
 * Explains why a verified user cannot set a password and offers a continue button that sends them
 * to set one up through the host activity. It covers two cases: a contact whose sign-up is
 * pending, and an account in a group with client self sign-up enabled. The factories pack a
 * contact as two id strings, plus the account, phone flag, code and domain, into arguments.
 * onCreate unpacks them, onStart finds the group by domain or from the session, and updateContent
 * sets the texts and the accountExists flag that the button reads.
 */
package com.belrazo.mepwl.password;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.core.SessionManager;
import com.belrazo.mepwl.R;

public class SignUpGuideFragment extends BaseFragment {

    private String domain;
    /**
     * Copied from the group's self sign-up flag in updateContent; it is false until that runs, so
     * a click before the fetch completes does nothing unless the contact is pending sign-up.
     */
    private boolean accountExists;
    private GroupEntity currentUser;
    private Contact entity;
    private String verificationCode;
    private String account;
    private boolean isPhoneNumber;
    private TextView titleView;
    private TextView hintView;

    public static SignUpGuideFragment newInstanceForEntity(String domain, Contact entity,
                                                           boolean isPhoneNumber,
                                                           String verificationCode) {
        SignUpGuideFragment fragment = new SignUpGuideFragment();
        Bundle args = new Bundle();
        // A null contact leaves both ids out, and onCreate then builds no contact.
        if (null != entity) {
            args.putString("object_id", entity.getObjectId());
            args.putString("item_id", entity.getId());
        }
        // An empty domain is left out, so onCreate reads null and onStart uses the session's
        // organization instead of fetching.
        if (!TextUtils.isEmpty(domain)) {
            args.putString("domain", domain);
        }
        args.putBoolean("is_phone_num", isPhoneNumber);
        args.putString("verification_code", verificationCode);
        fragment.setArguments(args);
        return fragment;
    }

    public static SignUpGuideFragment newInstanceForAccount(String domain, String account,
                                                            boolean isPhoneNumber,
                                                            String verificationCode) {
        SignUpGuideFragment fragment = new SignUpGuideFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            args.putString("domain", domain);
        }
        args.putString("account", account);
        args.putBoolean("is_phone_num", isPhoneNumber);
        args.putString("verification_code", verificationCode);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateContent(GroupEntity groupEntity) {
        accountExists = groupEntity.isClientSelfSignupEnabled();
        // A pending contact takes precedence over the self sign-up case; when neither holds, the
        // layout's own texts are left in place.
        if (null != entity && entity.isPendingSignup()) {
            titleView.setText(R.string.There_is_no_password_set_up_for_this_account);
            hintView.setText(R.string.This_may_have_happened_because_you_did_not_finish_creating_up_your_account_earlier);
        } else if (accountExists) {
            // The brand name comes from the session's organization, not from the group passed in,
            // so a group fetched by domain only decides accountExists here.
            String brandName = SessionManager.getInstance().getGroupManager().getOrganization().getOrgBrandName();
            String title;
            if (TextUtils.isEmpty(brandName)) {
                title = getString(R.string.You_dont_have_an_account_yet);
            } else {
                title = getString(R.string.You_dont_have_an_account_on_x_yet, brandName);
            }
            titleView.setText(title);
            hintView.setText(R.string.Please_click_below_to_create_your_account);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (null != args) {
            String objectId = args.getString("object_id");
            String id = args.getString("item_id");
            // The contact is rebuilt only when both ids are present; a bundle with just one of
            // them yields no contact.
            if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(id)) {
                entity = new Contact(objectId, id);
            }
            verificationCode = args.getString("verification_code");
            account = args.getString("account");
            isPhoneNumber = args.getBoolean("is_phone_num", false);
            domain = args.getString("domain");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_to_sign_up, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // With a domain, the group is fetched and the content is set in the callback, only while
        // the fragment is still added; on failure the texts stay unchanged. Without a domain, the
        // session's organization is used at once.
        if (!TextUtils.isEmpty(domain)) {
            SessionManager.getInstance().getGroupManager().retrieveGroupByDomain(domain, new Callback<GroupEntity>() {
                @Override
                public void onCompleted(GroupEntity groupEntity) {
                    currentUser = groupEntity;
                    // The screen may have been left while the group was fetched.
                    if (isAdded()) {
                        updateContent(currentUser);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        } else {
            GroupEntity groupEntity = SessionManager.getInstance().getGroupManager().getOrganization();
            updateContent(groupEntity);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_guide_to_sign_up);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        titleView = view.findViewById(R.id.tv_guide_to_sign_up_title);
        hintView = view.findViewById(R.id.tv_guide_to_sign_up_hint);

        Button continueButton = view.findViewById(R.id.btn_guide_to_sign_up_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the same order as updateContent: a pending contact opens its
                // password setup, else an account in a self sign-up group opens the account's
                // setup with no invite code; otherwise the click does nothing.
                if (entity != null && entity.isPendingSignup()) {
                    if (getActivity() instanceof ResetPasswordHost) {
                        ((ResetPasswordHost) getActivity()).showPasswordForEntity(domain, entity,
                                isPhoneNumber, verificationCode);
                    }
                } else if (accountExists) {
                    if (getActivity() instanceof ResetPasswordHost) {
                        ((ResetPasswordHost) getActivity()).showPasswordForAccount(domain, account,
                                isPhoneNumber, verificationCode, null);
                    }
                }
            }
        });
    }
}
