/*
 * Copies a contact's details into intent extras, shows one button for each messaging channel the
 * org has an integration for, and on a tap asks the relation interactor to create a social
 * connection of that type from the extras. The activity finishes on success and stays open showing
 * the error message otherwise.
 */
package com.belrazo.mepsdk.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;

/**
 * Connects with a client over a messaging app the org is integrated with: WeChat (1), WhatsApp (2)
 * or Line (3), whichever the user picks.
 */
public class CreateSocialChannelActivity extends BaseActivity {

    /**
     * Only the relation's id, email, names and phone go into the intent; connect reads them back
     * by the same keys.
     */
    public static Intent createIntent(Context context, UserRelation relation, boolean resend) {
        Intent intent = new Intent(context, CreateSocialChannelActivity.class);
        intent.putExtra("user_id", relation.getUserId());
        intent.putExtra("email", relation.getEmail());
        intent.putExtra("first_name", relation.getFirstName());
        intent.putExtra("last_name", relation.getLastName());
        intent.putExtra("phone", relation.getPhoneNumber());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_create_social_channel);
        // The org comes from the session's group manager, and each integration flag decides
        // whether its button is shown.
        GroupEntity org = SessionManager.getInstance().getGroupManager().getOrganization();
        bind(R.id.social_channel_wechat, org.hasWechatIntegration(), 1);
        bind(R.id.social_channel_whatsapp, org.hasWhatsappIntegration(), 2);
        bind(R.id.social_channel_line, org.hasLineIntegration(), 3);
    }

    private void bind(int viewId, boolean enabled, final int type) {
        // A hidden button keeps its click listener, but a GONE view receives no taps.
        findViewById(viewId).setVisibility(enabled ? android.view.View.VISIBLE : android.view.View.GONE);
        findViewById(viewId).setOnClickListener(v -> connect(type));
    }

    private void connect(int type) {
        Intent intent = getIntent();
        // A new interactor is built and initialized with the SDK on each tap.
        UserRelationInteractorImpl interactor = new UserRelationInteractorImpl();
        interactor.initialize(AccountProvider.getBinderSdk(), null);
        // The arguments go in this order: email, first name, last name, phone, user id, then the
        // channel type 1, 2 or 3 passed from bind.
        interactor.createSocialConnection(intent.getStringExtra("email"), intent.getStringExtra("first_name"),
                intent.getStringExtra("last_name"), intent.getStringExtra("phone"), intent.getStringExtra("user_id"),
                type, new Callback<String>() {
                    @Override
                    public void onCompleted(String boardId) {
                        // The returned board id is not used; finishing returns to the previous
                        // screen.
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        UiUtils.showError(CreateSocialChannelActivity.this, message);
                    }
                });
    }
}
