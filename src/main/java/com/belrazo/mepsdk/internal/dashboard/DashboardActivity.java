/*
 * Opens the dashboard-only home window: createIntent builds the launch intent, and onCreate places
 * a DashboardFragment in the content area on a first creation.
 */
package com.belrazo.mepsdk.internal.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.DashboardFragment;

/**
 * The home window of a muted (dashboard only) session; the dashboard fills R.id.main_content.
 */
public class DashboardActivity extends BaseActivity2 {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, DashboardActivity.class);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only for such contexts.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_dashboard);
        // After recreation the fragment manager restores the dashboard itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_content, DashboardFragment.newInstance(false, true), DashboardFragment.TAG)
                    .commit();
        }
    }
}
