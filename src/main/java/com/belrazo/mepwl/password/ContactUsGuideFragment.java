/*
 * Shows a screen telling the user they have no account, naming the organization's brand when one
 * is known, with a continue button that asks the host activity to open contact-us. The domain
 * comes from the arguments and is read in onViewCreated, which runs before onStart. onStart then
 * takes the group either from the session's current organization or by fetching it for that
 * domain, and passes it to updateHint to set the title.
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
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.core.SessionManager;
import com.belrazo.mepwl.R;

public class ContactUsGuideFragment extends BaseFragment {
    private String domain;
    private TextView titleView;

    /**
     * Stores the domain under the "domain" key; it may be null or empty, in which case onStart
     * falls back to the session's organization.
     */
    public static ContactUsGuideFragment newInstance(String domain) {
        ContactUsGuideFragment fragment = new ContactUsGuideFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An empty or null brand name gives the generic title; a brand name such as "X" is formatted
     * into the other string instead.
     */
    private void updateHint(GroupEntity groupEntity) {
        String brandName = groupEntity.getOrgBrandName();
        String title;
        if (TextUtils.isEmpty(brandName)) {
            title = getString(R.string.You_dont_have_an_account_yet);
        } else {
            title = getString(R.string.You_dont_have_an_account_on_x_yet, brandName);
        }
        titleView.setText(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_to_contact_us, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // An empty domain needs no request, so the title is set at once; otherwise it is set when
        // the fetch completes, and on failure the title keeps its layout text.
        if (TextUtils.isEmpty(domain)) {
            GroupEntity groupEntity = SessionManager.getInstance().getGroupManager().getOrganization();
            updateHint(groupEntity);
        } else {
            SessionManager.getInstance().getGroupManager().retrieveGroupByDomain(domain, new Callback<GroupEntity>() {
                @Override
                public void onCompleted(GroupEntity groupEntity) {
                    // The screen may have been left while the group was fetched.
                    if (isAdded()) {
                        updateHint(groupEntity);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_guide_to_contact_us);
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

        titleView = view.findViewById(R.id.tv_guide_to_contact_us_title);
        if (null != getArguments()) {
            domain = getArguments().getString("domain");
        }
        Button continueButton = view.findViewById(R.id.btn_guide_to_contact_us_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does nothing when the activity does not implement ResetPasswordHost;
                // the domain passed on is the one read from the arguments.
                if (getActivity() instanceof ResetPasswordHost) {
                    ((ResetPasswordHost) getActivity()).openContactUs(domain);
                }
            }
        });
    }
}
