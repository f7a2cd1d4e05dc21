/*
 * Lists the signed-in accounts by display name. Tapping a row hands that account to
 * LoadingActivity, which switches to it, and closes this screen; the add button opens the log-in
 * page built by SessionIntents.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.SessionIntents;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in accounts; picking one switches to it, or another org's account is added.
 */
public class AccountActivity extends BaseActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AccountActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_accounts);
        // The list is final so the click handler can look up the tapped account. Names are added
        // in the same order, so a row's position is also the account's index here.
        final List<AccountEntity> accounts = AccountManager.getInstance().getAccountList();
        List<String> names = new ArrayList<>();
        for (AccountEntity account : accounts) {
            names.add(account.getDisplayName());
        }
        ListView list = findViewById(R.id.accounts_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            LoadingActivity.start(this, accounts.get(position));
            // Closing here keeps this list out of the back stack once a switch has begun.
            finish();
        });
        // another org's account: the log-in page of the accounts (ActivityRegistry 23)
        findViewById(R.id.btn_add_account).setOnClickListener(v -> startActivity(SessionIntents.createLoginIntent(this)));
    }
}
