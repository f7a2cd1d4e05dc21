package com.belrazo.mepsdk.transaction;

import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.dashboard.ActionItemFragment;

/**
 * The full list of the user's action items (the dashboard's action item card opens it).
 */
public class TransactionListActivity extends MXStackActivity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, TransactionListActivity.class);
        intent.putExtra("primary_fragment_clazz", ActionItemFragment.class.getName());
        return intent;
    }
}
