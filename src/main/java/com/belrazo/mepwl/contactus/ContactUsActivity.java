/*
 * Opens the contact us screen. newIntent stores the domain as the "domain" extra. onCreate
 * inflates the layout and passes that extra to a ContactUsFragment placed in the fragment
 * container.
 */
package com.belrazo.mepwl.contactus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.mepwl.R;

/**
 * Hosts the contact us form for the domain passed to {@link #newIntent(Context, String)}.
 */
public class ContactUsActivity extends BaseActivity2 {
    public static Intent newIntent(Context context, String domain) {
        Intent intent = new Intent(context, ContactUsActivity.class);
        intent.putExtra("domain", domain);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wl_activity_contact_us);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // When the activity is recreated, the fragment manager restores the fragment already in
        // the container, so a new one is added only on first creation. The restored fragment keeps
        // its original domain argument.
        if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
            ContactUsFragment fragment =
                    ContactUsFragment.newInstance(getIntent().getStringExtra("domain"));
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment, "ContactUsFragment");
            transaction.commit();
        }
    }
}
