/*
 * Shows one switch for the current user's digest-email setting, read from MyProfileInteractorImpl.
 * A user toggle sends the new value; when there is no network or the update fails, the switch is
 * reset to the value held by the current user. The updatingSwitch flag separates those resets from
 * real user toggles.
 */
package com.belrazo.mepsdk.profile;

import android.os.Bundle;
import com.belrazo.binder.ui.util.CommonHelper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

public class EmailUpdatesFragment extends BaseFragment2 {

    private Toolbar toolbar;

    private BrandingSwitch emailSwitch;

    /**
     * True only while updateSwitch sets the switch, so the change listener skips saving. Without
     * it, resetting the switch after a failure would send another update.
     */
    private boolean updatingSwitch;

    private void setupActionBar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        }
    }

    /**
     * Copies the current user's stored digest flag onto the switch; it does nothing before the
     * view is bound.
     */
    private void updateSwitch() {
        if (emailSwitch != null) {
            boolean sendEmail = MyProfileInteractorImpl.getInstance().getCurrentUser().isEmailDigestEnabled();
            updatingSwitch = true;
            emailSwitch.setChecked(sendEmail);
            updatingSwitch = false;
        }
    }

    private void saveEmailSetting() {
        if (emailSwitch != null) {
            // When offline, no request is sent; the switch is reverted and the no-internet dialog
            // shown.
            if (!CommonHelper.isNetworkConnected(getHostActivity())) {
                updateSwitch();
                CommonHelper.showNoInternetDialog(getHostActivity(), null);
                return;
            }
            // Nothing happens on success because the switch already shows the new value; only
            // errors revert it.
            MyProfileInteractorImpl.getInstance().updateEnableDigestEmail(emailSwitch.isChecked(), new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    updateSwitch();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_email_updates, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The action access time is recorded before the screen closes on Up.
            MyProfileInteractorImpl.getInstance().updateActionAccessTime();
            getHostActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setupActionBar();

        emailSwitch = (BrandingSwitch) view.findViewById(R.id.email_switch);
        // The switch is set from stored data before the listener is registered, so the initial
        // value never triggers a save.
        updateSwitch();
        emailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!updatingSwitch) {
                    saveEmailSetting();
                }
            }
        });
    }
}
