package com.belrazo.binder.component.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.select.SelectBinderFragment;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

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
                PickChatFragment.class.getName(), args, "SelectBinderFragment");
    }

    /**
     * The chat picker of a share: the picked chat is left the shared files (AppResources' pending
     * binder and uris) and is handed back as "extra_open_in_binder", with the shared text.
     */
    public static class PickChatFragment extends SelectBinderFragment {
        @Override
        protected void onBinderSelected(UserBinder binder) {
            if (!isSelectable(binder)) {
                return;
            }
            Intent share = getArguments().getParcelable(Intent.EXTRA_INTENT);
            List<Uri> uris = new ArrayList<>();
            if (Intent.ACTION_SEND_MULTIPLE.equals(share.getAction())) {
                List<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (streams != null) {
                    uris.addAll(streams);
                }
            } else if (share.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
                uris.add((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM));
            }
            AppResources.getInstance().setPendingBinder(binder);
            AppResources.getInstance().clearPendingUris(uris);
            Intent data = new Intent();
            data.putExtra("extra_open_in_binder", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
            if (share.getStringExtra(Intent.EXTRA_TEXT) != null) {
                data.putExtra("extra_open_in_share_text", share.getStringExtra(Intent.EXTRA_TEXT));
            }
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }
}
