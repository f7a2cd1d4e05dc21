package com.belrazo.binder.core.base;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.belrazo.binder.ui.app.BroadcastActions;

/**
 * Base of the app's activities. A touch or key stamps the user's last active time, which the
 * session timeout counts from.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BroadcastActions.ACTION_ACTIVE_TIME));
    }
}
