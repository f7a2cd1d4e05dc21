/*
 * Screen that takes a web address and either starts a co-browsing session or, when the open_url
 * argument is set, asks the current files provider to open that address. While no start is
 * pending, typing keeps the Start button enabled only for non-blank text. Pressing it adds a
 * scheme if missing, validates the address and switches the button into a spinner state. The
 * shared MeetCallback then finishes the activity on success, or maps the error code to an inline
 * error or a dialog. If an unavailable-co-browse failure finds no conflicting share, a marker is
 * cached and the check runs again when the event bus delivers status 531.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputLayout;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.meetsdk.AudioProvider;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.Subscribe;

public class StartCoBrowseFragment extends BaseFragment {

    private static final String TAG = StartCoBrowseFragment.class.getSimpleName();
    private BrandingTextInputLayout urlInputLayout;
    private TextInputEditText urlEditText;
    private Button startButton;
    private ProgressBar progressBar;

    /**
     * True from a Start tap until the callback reports failure; while set, text edits leave the
     * button disabled, so a second start cannot be sent from the same tap state.
     */
    private boolean isStarting = false;
    private String errorTipCbShare = "error_tip_cb_share";
    /**
     * Holds errorTipCbShare when a co-browse-unavailable failure had no specific reason to show
     * yet, and the empty string otherwise; showCacheErrorTips compares the two with
     * TextUtils.equals.
     */
    private String cacheErrorTip = "";
    /**
     * Read from the "open_url" argument in onCreate; it picks the toolbar title and decides
     * whether Start opens the address in the existing provider or starts a new co-browse.
     */
    private boolean openUrl = false;

    /**
     * Returns the trimmed text, or an empty string when the field has no Editable, so callers can
     * test emptiness without null checks.
     */
    private String getInputUrl() {
        Editable editable = urlEditText.getText();
        if (editable == null)
            return "";
        else
            return editable.toString().trim();
    }

    /**
     * While starting, the label is blanked, the button disabled and the spinner shown; on reset
     * the label returns and the button is re-enabled only if the field still holds non-blank text.
     */
    private void setStarting(boolean starting) {
        isStarting = starting;
        if (starting) {
            startButton.setText("");
            startButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            startButton.setText(R.string.Start);
            startButton.setEnabled(!TextUtils.isEmpty(getInputUrl()));
        }
    }

    private void showGeneralErrorDialog() {
        Log.d(TAG, "showGeneralErrorDialog");

        FragmentActivity activity = getActivity();
        // Returns without a dialog when the fragment is detached, since the alert needs an
        // activity.
        if (null == activity) {
            return;
        }

        CommonHelper.showAlertDialog(activity, R.string.Something_went_wrong,
                R.string.We_were_unable_to_start_co_browsing_Please_try_again,
                R.string.Dismiss, null,
                0, null,
                false);
    }

    private void showInvalidUrlError() {
        urlInputLayout.setError(getString(R.string.Invalid_URL_or_page_doesnt_exist));
        urlInputLayout.setErrorEnabled(true);
    }

    /**
     * Checks conflicts in a fixed order (file presenting, then screen sharing, then an existing
     * co-browse) and shows the message for the first one that holds. If none holds, nothing is
     * shown now and the marker is cached, so a later 531 event reruns this check.
     */
    private void showUnavailableDialog() {
        Log.d(TAG, "showUnavailableDialog");

        LiveMeetManager meetManager = LiveMeetManager.getInstance();
        String message;
        if(meetManager.isFilePresenting()) {
            message = getString(R.string.Unable_to_co_browse_while_sharing_files);
        }else if(meetManager.isScreenSharingStarted()) {
            message = getString(R.string.Unable_to_co_browse_while_screen_sharing);
        } else if(meetManager.isCoBrowsing()) {
            message = getString(R.string.There_is_already_co_browsing_in_progress);
        } else {
            cacheErrorTip = errorTipCbShare;
            return;
        }
        // A reason was found, so the marker is cleared before the dialog is shown and a later 531
        // event does not show the dialog again.
        cacheErrorTip = "";
        final CommonDialog.DialogBuilder dialogBuilder = new CommonDialog.DialogBuilder(getActivity());
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.OK, this);
        showDialog(dialogBuilder.build(), "start_co_browsing_warning_dlg");
    }

    /**
     * Acts only when the marker is set; the rerun either shows a dialog and clears the marker, or
     * leaves it set for the next event.
     */
    public void showCacheErrorTips() {
        Log.d(TAG, "showCacheErrorTips mCacheErrorTip = {}", cacheErrorTip);
        if(TextUtils.equals(cacheErrorTip, errorTipCbShare)) {
            showUnavailableDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (null != bundle) {
            // Keeps the default false when the argument is absent.
            openUrl = bundle.getBoolean("open_url", openUrl);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_start_cobrowse, container, false);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Paired with the register call in onViewCreated, so status events stop reaching this
        // fragment once its views are gone.
        MeetEventBus.unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.MeetStatusEvent event) {
        int code = event.getType();
        Log.d(TAG, "StartCoBrowseFragment onSubscribeEvent = {}", code);
        // 531 is the only status type handled here; all others are only logged.
        if(code == 531) {
            showCacheErrorTips();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Registered only after the view exists, because the handler can open a dialog that uses
        // the view's fragment state.
        MeetEventBus.register(this);

        Toolbar toolbar = view.findViewById(R.id.start_cobrowse_toolbar);
        toolbar.setTitle(openUrl ? R.string.Navigate_to_another_URL : R.string.Start_Co_Browsing);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Activity activity = getActivity();
                if (null != activity) {
                    activity.finish();
                }
            }
        });

        urlInputLayout = view.findViewById(R.id.start_cobrowse_url_group);
        urlEditText = view.findViewById(R.id.start_cobrowse_url);
        startButton = view.findViewById(R.id.start_cobrowse_start);
        progressBar = view.findViewById(R.id.start_cobrowse_progress);
        // Tints the spinner with the branding color filter so it matches the themed button.
        progressBar.getIndeterminateDrawable().setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());

        urlEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Skips re-enabling while a start is pending, so only setStarting(false) decides
                // the button state at that point.
                if (!isStarting) {
                    startButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                }
                // Any edit clears an invalid-URL error that is showing.
                urlInputLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Shared by both start paths. Success closes the activity. Failure maps the code to a
        // message, then clears the busy state so the user can try again.
        final MeetCallback<Void> callback = new MeetCallback<Void>() {

            @Override
            public void onCompleted(Void entity) {

                Activity activity = getActivity();
                if (null != activity) {
                    activity.finish();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                // 2051 shows the inline URL error, 2052 runs the conflict check, and any other
                // code shows the general dialog.
                switch (error.getCode()) {
                    case 2051:
                        showInvalidUrlError();
                        break;
                    case 2052:
                        showUnavailableDialog();
                        break;
                    default:
                        showGeneralErrorDialog();
                        break;
                }

                setStarting(false);
            }
        };

        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String url = getInputUrl();
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "https://" + url;
                }

                // Validation uses Android's WEB_URL pattern on the prefixed string; on a mismatch
                // the busy state is never entered and nothing is sent.
                if (!Patterns.WEB_URL.matcher(url).matches()) {
                    showInvalidUrlError();
                    return;
                }

                setStarting(true);
                // In open_url mode the address goes to the existing files provider, and the call
                // is made only when such a provider exists.
                if(openUrl) {
                    AudioProvider mep_provider = LiveMeetManager.getInstance().getFilesProvider();
                    if(mep_provider != null) {
                        mep_provider.openUrl(url, callback);
                    }
                } else {
                    // Otherwise a new co-browse is configured with the user's display name from
                    // their roster entry, the branding color and the address.
                    AudioProvider.CoBrowseConfig config = AudioProvider.CoBrowseConfig.create(
                            ShareUtils.getDisplayName(LiveMeetManager.getInstance().getMyRoster()),
                            BrandingManager.getInstance().getBrandingColor(),
                            url);
                    LiveMeetManager.getInstance().startCoBrowse(config, callback);
                }
            }
        });
    }
}
