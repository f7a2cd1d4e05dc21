/*
 * Hosts the anonymous join screen. start packs an optional meet and a domain into the launch
 * intent, and onCreate hands those extras to a single AnonymousEnterNameFragment as its arguments.
 * While the activity is alive, it listens on the local broadcast manager for
 * action_anonymous_join_close and finishes itself when that action arrives, so other code can
 * close the screen without holding a reference to it. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.belrazo.mepwl.anonymous;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepwl.R;

import org.parceler.Parcels;

public class AnonymousEnterNameActivity extends BaseActivity2 {
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_anonymous_join_close")) {
                AnonymousEnterNameActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("action_anonymous_join_close");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);
        setContentView(R.layout.activity_anonymous_enter_name);

        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only when the container is empty; this keeps duplicates from stacking.
        if (fragment == null) {
            fragment = AnonymousEnterNameFragment.newInstance();
            fragment.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment, "AnonymousEnterNameFragment");
            transaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
    }

    public static void start(Context context, String domain, UserBinder meet) {
        Intent intent = new Intent(context, AnonymousEnterNameActivity.class);

        Bundle args = new Bundle();
        // A null meet leaves the meet key out entirely, and the fragment checks containsKey before
        // unwrapping.
        if (meet != null) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(meet);
            args.putParcelable("meet", Parcels.wrap(binderVO));
        }
        args.putString("domain", domain);
        intent.putExtras(args);
        context.startActivity(intent);
    }
}
