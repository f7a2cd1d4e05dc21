/*
 * Starts the SDK, opens home or onboarding depending on the login state, and closes itself. The
 * `createIntent` method builds an intent that launches it from any context.
 */
package com.belrazo.mepwl.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

/**
 * The launcher: starts the SDK, then opens home when someone is logged in, or else the landing
 * screen.
 */
public class SplashActivity extends Activity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        // Android needs `FLAG_ACTIVITY_NEW_TASK` to start an activity from a context that is not
        // an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is started before the login state is read.
        MepClientInternal.initSdk();
        if (MeetSdk.isLoggedIn()) {
            MepClientInternal.showHome(this);
        } else {
            Intent intent = new Intent(this, OnBoardingActivity.class);
            // Tells onboarding that it was opened from the splash screen.
            intent.putExtra("from_tag", "splash");
            startActivity(intent);
        }
        // Finishing keeps the splash screen out of the back stack.
        finish();
    }
}
