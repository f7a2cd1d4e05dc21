package com.belrazo.binder.component.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.select.SelectBinderFragment;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;

/**
 * Shares what another app sent into a chat the user picks; the pick comes back to the caller's
 * onActivityResult. In a meeting MeetLauncher takes the share instead.
 */
public class ChatLauncher {

    public static void launchForShare(Activity activity, int requestCode, Intent shareIntent) {
        if (LiveMeetManager.isMeetInProgress()) {
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable(Intent.EXTRA_INTENT, shareIntent);
        UiUtils.startFragmentForResult(activity, requestCode, ActivityRegistry.getActivityClass(8),
                SelectBinderFragment.class.getName(), args, "SelectBinderFragment");
    }
}
