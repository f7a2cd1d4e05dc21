/*
 * Shows help for entering a portal URL. start launches the activity from any context, and onCreate
 * sets the layout, makes the status bar translucent and puts a PortalUrlHelpFragment into the
 * container.
 */
package com.belrazo.mepwl.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.mepwl.R;

public class PortalUrlHelpActivity extends BaseActivity {
    public static void start(Context context) {
        Intent myIntent = new Intent(context, PortalUrlHelpActivity.class);
        context.startActivity(myIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portal_url_help);
        qiu.niorgai.StatusBarCompat.translucentStatusBar(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is looked up by its tag first, so after recreation the one restored by
        // FragmentManager is kept instead of a second copy being added.
        Fragment fragment = fragmentManager.findFragmentByTag("PortalUrlHelpFragment");
        if (fragment == null) {
            fragment = new PortalUrlHelpFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment, "PortalUrlHelpFragment");
            transaction.commit();
        }
    }
}
