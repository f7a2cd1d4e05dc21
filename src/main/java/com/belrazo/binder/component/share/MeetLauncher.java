package com.belrazo.binder.component.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.select.SelectBinderFragment;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;

/**
 * During a meeting: shares what another app sent into a chat the user picks, the pick coming back
 * to the caller's onActivityResult. Outside a meeting ChatLauncher takes the share.
 */
public class MeetLauncher {

    public static void launchForShare(Activity activity, int requestCode, Intent shareIntent) {
        if (!LiveMeetManager.isMeetInProgress()) {
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable(Intent.EXTRA_INTENT, shareIntent);
        UiUtils.startFragmentForResult(activity, requestCode, ActivityRegistry.getActivityClass(8),
                SelectBinderFragment.class.getName(), args, "SelectBinderFragment");
    }
}
