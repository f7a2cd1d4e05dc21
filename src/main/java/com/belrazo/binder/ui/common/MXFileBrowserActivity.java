/*
 * Changes back handling for a fragment stack that holds more than one entry. The top fragment
 * first gets a chance to consume the press if it is a BackHandlingFragment that asks for it;
 * otherwise the stack is popped. With one entry or none the activity finishes, and tablets skip
 * the exit animation.
 */
package com.belrazo.binder.ui.common;

import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.util.CommonHelper;

public class MXFileBrowserActivity extends MXStackActivity {

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            Fragment topFragment = getTopFragment();
            if (topFragment instanceof BackHandlingFragment) {
                BackHandlingFragment clearable = (BackHandlingFragment) topFragment;
                if (clearable.shouldHandleBack()) {
                    clearable.handleBack();
                    return;
                }
            }
            pop();
        } else {
            finish();
            // Passing 0 for both animations removes the finish transition on tablets.
            if (CommonHelper.isTablet(this)) {
                super.overridePendingTransition(0, 0);
            }
        }
    }
}
