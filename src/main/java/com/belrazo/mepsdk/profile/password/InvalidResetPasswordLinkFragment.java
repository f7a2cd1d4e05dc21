/*
 * Shows the screen for an unusable password reset link, which the set-new-password screen opens
 * when a reset fails with a link error. Its toolbar navigation finishes the host activity. Its
 * button opens an email app addressed to the support address from the current session settings.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;

public class InvalidResetPasswordLinkFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invalid_reset_password_link, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar_invalid_reset_password_link);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getHostActivity can return null, in which case the click does nothing.
                final Activity hostActivity = getHostActivity();
                if (hostActivity != null) {
                    hostActivity.finish();
                }
            }
        });

        view.findViewById(R.id.btn_invalid_reset_password_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity hostActivity = getHostActivity();
                if (hostActivity == null) {
                    return;
                }

                // The support address is read from session settings at click time; when it is
                // empty the button silently does nothing.
                String mailTo = SessionManager.getInstance().getSession().getSettings().getSupportEmail();
                if (TextUtils.isEmpty(mailTo)) {
                    return;
                }

                // ACTION_SENDTO with a mailto: URI targets apps that handle email, with the
                // support address as the recipient.
                final Intent intent = new Intent(Intent.ACTION_SENDTO);
                final Uri data = Uri.parse("mailto:" + mailTo);
                intent.setData(data);
                // Starting an intent that nothing can handle would throw
                // ActivityNotFoundException, so the start is skipped when no app resolves it.
                if (UiUtils.canResolveIntent(hostActivity, intent)) {
                    startActivity(intent);
                }
            }
        });
    }
}
