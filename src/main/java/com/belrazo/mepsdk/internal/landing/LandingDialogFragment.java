/*
 * Shows a one-button alert chosen by an account type passed at creation, and calls an optional
 * dismiss listener after the dialog closes. newInstance stores the type in the fragment arguments
 * so it survives recreation, and onCreateDialog reads it back to pick the message.
 */
package com.belrazo.mepsdk.internal.landing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.mepsdk.R;

/**
 * Tells a user of a restricted role (type 1 or 2, or 3 after a refresh) that the app is not for
 * their account, and lets the screen react once it is closed.
 */
public class LandingDialogFragment extends DialogFragment {
    private static final String TAG = "LandingDialogFragment";

    public interface OnDismissListener {
        void onDismiss();
    }

    private OnDismissListener listener;

    public static LandingDialogFragment newInstance(int type) {
        LandingDialogFragment fragment = new LandingDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.listener = listener;
    }

    public void showDialog(FragmentManager fragmentManager) {
        show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments or a missing "type" key fall back to 1; only 2 selects the
        // role-not-supported message, and every other value, 1 and 3 included, gets the
        // web-portal-only message.
        int type = getArguments() == null ? 1 : getArguments().getInt("type", 1);
        return new AlertDialogBuilder(getActivity())
                .setTitle(R.string.Use_the_web_portal)
                .setMessage(type == 2 ? R.string.Your_role_is_not_supported_in_this_app_yet
                        : R.string.Your_account_can_only_be_used_on_the_web_portal)
                .setPositiveButton(R.string.OK, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener field is not saved with the fragment, so after recreation it stays null
        // until setOnDismissListener is called again.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
