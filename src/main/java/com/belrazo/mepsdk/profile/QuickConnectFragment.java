/*
 * Shows the quick-connect screen with a QR code and a help text under a toolbar whose up arrow
 * goes back. onCreate creates a QrCodePresenter. onViewCreated binds the layout, shows or hides
 * the QR group from the presenter's availability check, asks the presenter for a connection and a
 * share URL, and only then attaches the fragment as its view. The presenter answers through
 * QuickConnectView with a QR bitmap, a dismiss request or a help request. Both the up arrow and
 * confirming the error alert leave the screen through the activity's onBackPressed.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.MepCommonUtil;

/**
 * UI to show QR code for quick connect
 */
public class QuickConnectFragment extends BaseFragment implements QuickConnectView {

    /**
     * Created in onCreate, so it exists before onViewCreated queries it.
     */
    private QuickConnectPresenter presenter;

    private View qrCodeGroup;
    private TextView qrCodeText;
    private ImageView qrCodeImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new QrCodePresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_quick_connect, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is reported as handled even when the fragment has no host activity.
        if (item.getItemId() == android.R.id.home) {
            Activity activity = getHostActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The options menu is enabled only when an action bar exists, which is what delivers the
        // up arrow to onOptionsItemSelected.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.quick_connect_toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        qrCodeGroup = view.findViewById(R.id.quick_connect_qr_code_group);
        // Visibility comes from the presenter before it is attached, and is not recomputed later
        // in this class.
        qrCodeGroup.setVisibility(presenter.isQrCodeAvailable() ? View.VISIBLE : View.GONE);
        qrCodeText = (TextView) view.findViewById(R.id.quick_connect_qr_code_text);
        qrCodeImage = (ImageView) view.findViewById(R.id.quick_connect_qr_code_image);

        // The connection and share URL requests are made before attachView runs at the end of this
        // method.
        presenter.requestConnection();

        presenter.getShareUrl();

        qrCodeText.setText(R.string.Most_devices_can_scan_QR_codes_from_the_camera_app_you_can_also);

        presenter.attachView(this);
    }

    /**
     * Shows nothing when there is no host activity; confirming the alert backs out of the screen.
     */
    @Override
    public void showDismissDialog() {
        final Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        CommonHelper.showErrorAlert(activity, new MXAlertDialog.AlertCallback() {
            @Override
            public void onPositiveClick() {
                activity.onBackPressed();
            }
        });
    }

    @Override
    public void showQrCode(Bitmap qrCode) {
        // qrCodeImage is bound in onViewCreated, so this must not be called before the view
        // exists.
        qrCodeImage.setImageBitmap(qrCode);
    }

    @Override
    public void openQrHelp() {
        MepCommonUtil.openHelpPage(getContext());
    }
}
