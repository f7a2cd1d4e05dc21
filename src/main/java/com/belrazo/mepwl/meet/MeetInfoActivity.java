/*
 * Shows a meeting binder in a fragment; HandleJoinMeetActivity opens it for meetings that have not
 * started. startMeetInfo flattens the UserBinder into a UserBinderVO, wraps it with Parceler and
 * passes it with the domain as extras. onCreate and onNewIntent unwrap the binder and place a chat
 * fragment from MepClientInternal in the stack container. When the fragment's listener reports a
 * UserBinder, the anonymous name screen opens with the stored domain.
 */
package com.belrazo.mepwl.meet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.meetedit.MeetDetailsFragment;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.anonymous.AnonymousEnterNameActivity;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class MeetInfoActivity extends MXStackActivity {
    private static final String TAG = MeetInfoActivity.class.getName();
    private String domain;
    private UserBinder userBinder;

    /**
     * A null binder is left out of the extras; the activity then only logs an error and adds no
     * fragment.
     */
    public static void startMeetInfo(Context context, UserBinder binder, String domain) {
        final Intent intent = new Intent(context, MeetInfoActivity.class);
        Bundle args = new Bundle();
        if (binder != null) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);
            Parcelable in = Parcels.wrap(binderVO);
            args.putParcelable("UserBinderVO", in);
        }
        args.putString("arg_domain", domain);
        intent.putExtras(args);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meet_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Bundle args = getIntent().getExtras();
        if (args != null) {
            domain = args.getString("arg_domain");
            if (args.containsKey("UserBinderVO")) {
                Parcelable in = args.getParcelable("UserBinderVO");
                // Parcels.unwrap restores the VO, and toUserBinder rebuilds the entity that the
                // fragment needs.
                userBinder = ((UserBinderVO)Parcels.unwrap(in)).toUserBinder();
            }
        }
        showUserBinderFragment(userBinder);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle args = intent.getExtras();
        if (args != null) {
            domain = args.getString("arg_domain");
            if (args.containsKey("UserBinderVO")) {
                Parcelable in = args.getParcelable("UserBinderVO");
                userBinder = ((UserBinderVO)Parcels.unwrap(in)).toUserBinder();
            }
        }
        // The current fragment is popped first because showUserBinderFragment only adds a fragment
        // when the container is empty. If the new intent has no binder extra, the previous binder
        // is shown again.
        getSupportFragmentManager().popBackStackImmediate();
        showUserBinderFragment(userBinder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back button.
        if (android.R.id.home == id) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showUserBinderFragment(final UserBinder userBinder) {
        if (userBinder == null) {
            Log.e(TAG, "mUserBinder is null.");
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.layout_stack);
        // A fragment is created only when the container is empty, so a recreated activity keeps
        // its restored fragment instead of stacking a second one.
        if (fragment == null) {
            fragment = MepClientInternal.newChatFragment(userBinder, new ActionListener() {
                @Override
                public void onAction(View view, Object data) {
                    // Only UserBinder payloads start the anonymous join; any other action data is
                    // ignored.
                    if(data instanceof UserBinder) {
                        UserBinder userBinder = (UserBinder)data;
                        AnonymousEnterNameActivity.start(MeetInfoActivity.this, domain, userBinder);
                    }
                }
            });
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.layout_stack, fragment, MeetDetailsFragment.TAG);
            // The fragment goes on the back stack under MeetDetailsFragment.TAG.
            // commitAllowingStateLoss lets the commit run even after state has been saved, in
            // which case the transaction may be lost on restore.
            ft.addToBackStack(MeetDetailsFragment.TAG);
            ft.commitAllowingStateLoss();
        }
    }
}
