/*
 * Entry activity for a meeting link: it checks the link's host, then calls
 * presenter.joinMeetDomain and reacts through its MeetJoinView methods. onCreate reads the meet
 * id, domain and URI from the launch intent, or from saved state, and attaches a
 * DefaultJoinMeetPresenter. It then either asks the user to confirm a detected link or calls
 * verifyAndProceed directly. verifyAndProceed fetches the host's /group object off the main thread
 * and delivers the result on the UI thread to DomainCheckCallback. Once a group binder arrives,
 * processUserBinder chooses between joining, login, onboarding and an error dialog, based on
 * device type, login state and the private-meeting setting.
 */
package com.belrazo.mepwl.meet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import app.link.DeepLinkUtil;

import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.util.MeetUriHandler;
import com.belrazo.mepsdk.util.SessionIntents;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.anonymous.AnonymousEnterNameActivity;
import com.belrazo.mepwl.config.ServerConfig;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.onboarding.OnBoardingSettings;
import com.belrazo.util.Log;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Validates the domain of a meeting link and routes the user to join the meeting.
 */
public class HandleJoinMeetActivity extends AppCompatActivity implements MeetJoinView {
    /**
     * These keys are used both for launch-intent extras and in onSaveInstanceState, so onCreate
     * can read the same values from either source.
     */
    private static final String ARG_MEET_ID = "arg_meet_id";
    private static final String ARG_DOMAIN = "arg_domain";
    private static final String ARG_URI = "arg_uri";
    private static final String ARG_SHOW_DETECTED_DIALOG = "arg_show_detected_dialog";

    private String meetId;
    /**
     * Package-visible so that DomainCheckCallback can look up accounts and route by this domain.
     */
    String domain;
    private Uri uri;

    /**
     * The no-internet dialog is built on the first showNoInternetDialog call and reused on later
     * calls. The other dialogs use a new local builder each time.
     */
    private AlertDialogBuilder dialog = null;

    /**
     * Package-visible because DomainCheckCallback calls isDomainAccount on it.
     */
    MeetJoinPresenter presenter;

    static {
        // Runs when the class is loaded, which is before any instance calls MeetSdk methods such
        // as isLoggedIn.
        MeetSdk.initialize();
    }

    /**
     * No detection flag is put in the intent, so onCreate reads false and goes straight to
     * verification. The no-animation flag, together with the zero transitions in onPause, keeps
     * this hop invisible.
     */
    public static void launch(Context context, Uri uri, String domain, String meetId) {
        Intent intent = new Intent(context, HandleJoinMeetActivity.class);
        intent.putExtra(ARG_MEET_ID, meetId);
        intent.putExtra(ARG_DOMAIN, domain);
        intent.putExtra(ARG_URI, uri);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Same as launch, but also records whether onCreate should first ask the user to confirm the
     * detected link.
     */
    public static void launchWithDetection(Context context, Uri uri, String domain, String meetId, boolean showDetectedDialog) {
        Intent intent = new Intent(context, HandleJoinMeetActivity.class);
        intent.putExtra(ARG_MEET_ID, meetId);
        intent.putExtra(ARG_DOMAIN, domain);
        intent.putExtra(ARG_URI, uri);
        intent.putExtra(ARG_SHOW_DETECTED_DIALOG, showDetectedDialog);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Examples: a phone with a domain account gets the invalid-link dialog before anything else. A
     * private meeting with no login goes to onboarding, carrying the join intent. A public meeting
     * on a domain account while logged in just finishes the activity. The remaining cases call
     * presenter.openMeetLink.
     */
    private void processUserBinder(GroupEntity binder) {
        boolean isTablet = DeepLinkUtil.isTablet();

        if (!isTablet && presenter.isDomainAccount(this.domain)) {
            showInvalidLinkDialog();
            return;
        }

        boolean isPrivateMeet = binder.isPrivateMeetEnabled();
        // A private meeting needs a login. A logged-in tablet user whose domain is a domain
        // account still gets the login-required dialog, while other logged-in users open the link.
        if (isPrivateMeet) {
            if (MeetSdk.isLoggedIn()) {
                if (isTablet) {
                    if (presenter.isDomainAccount(this.domain)) {
                        showLoginRequiredDialog(binder.getDisplayName());
                    } else {
                        presenter.openMeetLink(meetId, isPrivateMeet);
                    }
                } else {
                    presenter.openMeetLink(meetId, isPrivateMeet);
                }
            } else {
                Intent intent = copyIntentWithoutDialog();
                openOnboarding(this, domain, intent);
            }
        } else {
            // For a public meeting with a domain account and no login, a tablet first sets up the
            // domain with the server config, then opens the link.
            if (presenter.isDomainAccount(this.domain)) {
                if (MeetSdk.isLoggedIn()) {
                    finish();
                } else {
                    if (isTablet) {
                        MeetSdk.setupDomain(domain, ServerConfig.get());
                    }
                    presenter.openMeetLink(meetId, isPrivateMeet);
                }
            } else {
                presenter.openMeetLink(meetId, isPrivateMeet);
            }
        }
    }

    /**
     * The dialog is non-cancelable, so its button, which finishes the activity, is the only way
     * out. The other error dialogs here follow the same pattern.
     */
    private void showLoginRequiredDialog(String host) {
        AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        dialog.setTitle(R.string.Unable_to_Join)
                .setMessage(R.string.Please_login_to_join_this_meeting)
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        dialog.show();
    }

    private void showInvalidLinkDialog() {
        AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        dialog.setTitle(R.string.Invalid_Link)
                .setMessage(R.string.We_could_not_recognize_this_link)
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        dialog.show();
    }

    /**
     * Package-visible and final so DomainCheckCallback can show it when the group check fails.
     */
    final void showPageNotFoundDialog() {
        AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        dialog.setTitle(R.string.This_page_doesnt_exist)
                .setMessage(getResources().getString(R.string.Check_that_you_have_the_correct_web_address_and_try_again))
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        dialog.show();
    }

    /**
     * Only a logged-in tablet user goes straight to login-with-task; everyone else goes through
     * onboarding. Both paths pass nextIntent along and finish this activity.
     */
    final void routeToNextTask(final Context context, final String domain, final Intent nextIntent) {
        if (DeepLinkUtil.isTablet()) {
            if (MeetSdk.isLoggedIn()) {
                launchTaskAndFinish(context, domain, nextIntent);
            }
            else {
                openOnboarding(context, domain, nextIntent);
            }
        } else {
            openOnboarding(context, domain, nextIntent);
        }
    }

    private void openOnboarding(Context context, String domain, Intent nextIntent) {
        // The login type comes from the current org settings. A value of 0 builds the login intent
        // for this domain, and any other value builds the tag-based onboarding intent.
        int loginType = OnBoardingSettings.getLoginType(SessionManager.getInstance().getGroupManager().getOrgSettings(), true);
        if (loginType == 0) {
            Intent intent = OnBoardingActivity.createLoginIntent(context, domain, null, null,
                    false);

            if (nextIntent != null) {
                // The join intent is attached under next_task_intent only when it is non-null.
                intent.putExtra("next_task_intent", nextIntent);
            }

            context.startActivity(intent);

            //Don't forget to finish current activity.
            finish();
        } else {

            Intent intent = OnBoardingActivity.createIntentWithTag(context, null, null);

            if (nextIntent != null) {
                intent.putExtra("next_task_intent", nextIntent);
            }

            context.startActivity(intent);

            //Don't forget to finish current activity.
            finish();
        }
    }


    /**
     * Hands the domain and pending intent to SessionIntents, then closes this activity.
     */
    private void launchTaskAndFinish(Context context, String domain, Intent nextIntent) {
        SessionIntents.startLoginWithTask(context, domain, nextIntent, false);
        finish();
    }

    @Override
    public void showContactHostDialog() {
        AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        dialog.setTitle(R.string.Unable_to_Join)
                .setMessage(R.string.Please_contact_the_host_abd_request_an_invitation_to_join)
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        dialog.show();
    }

    @Override
    public void showMeetingNotExist() {
        CommonHelper.showAlertDialog(this, R.string.Meeting_Doesnt_Exist, R.string.This_meeting_was_likely_canceled_by_the_host, R.string.Dismiss,
                (dialog, which) -> finish(), 0, null, false);
    }

    @Override
    public void handleMeetingBinder(UserBinder binder, boolean isPrivate) {
        // A started meeting is passed to MeetUriHandler together with the original link. If that
        // requires a session, the anonymous name screen opens for the loaded binder. A meeting
        // that has not started opens MeetInfoActivity instead. Both branches finish this activity
        // right away.
        if (binder.isMeetStarted()) {
            MeetUriHandler.getInstance().handleSessionUri(this,
                    uri, binder, isPrivate, new MeetUriHandler.UriActionListener() {
                        @Override
                        public void onSessionRequired(Context context, String domain, UserBinder sessionBinder) {
                            AnonymousEnterNameActivity.start(context, domain, binder);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onFailed() {

                        }

                        @Override
                        public void onLinkAccepted(Context context, Uri uri, String sessionCode, String domain) {
                            // no-op
                        }
                    });
            finish();
        } else {
            MeetInfoActivity.startMeetInfo(this, binder, this.domain);
            finish();
        }
    }

    @Override
    public void showProgress() {
        ProgressHelper.show(this);
    }

    @Override
    public void hideProgress() {
        ProgressHelper.hide();
    }

    @Override
    public void showError(String msg) {

    }

    /**
     * Join runs the same verify-then-joinMeetDomain sequence as onCreate, using the uri field, and
     * Dismiss finishes the activity. The dialog is built on the given context, which onCreate
     * passes as this activity.
     */
    public void showDetectedLinkDialog(Context context) {
        AlertDialogBuilder dialog = new AlertDialogBuilder(context);
        dialog.setTitle(R.string.Meeting_Link_Detected)
                .setMessage(R.string.Do_you_want_to_use_this_link_to_join_the_meeting)
                .setPositiveButton(R.string.Join, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        verifyAndProceed(uri, new Callback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                // domain verified, continue to open.
                                presenter.joinMeetDomain(domain);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                            }
                        });
                    }
                })
                .setCancelable(false)
                .setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        dialog.show();
    }

    @Override
    public void showNoInternetDialog() {
        // Built only on the first call; later calls show the same builder again.
        if (dialog == null) {
            dialog = new AlertDialogBuilder(this);
            dialog.setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }
        dialog.show();
    }

    @Override
    public void onBinderLoaded(GroupEntity binder) {
        // Routing for a loaded group binder is done entirely in processUserBinder.
        processUserBinder(binder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        meetId = getIntent().getStringExtra(ARG_MEET_ID);
        domain = getIntent().getStringExtra(ARG_DOMAIN);
        uri = getIntent().getParcelableExtra(ARG_URI);
        boolean showDetectedDialogFlag = getIntent().getBooleanExtra(ARG_SHOW_DETECTED_DIALOG,  false);
        // An empty meet id in the intent makes onCreate take all three values from saved state. In
        // that case the detection prompt is not shown again.
        if (StringUtils.isEmpty(meetId)) {
            meetId = savedInstanceState.getString(ARG_MEET_ID);
            domain = savedInstanceState.getString(ARG_DOMAIN);
            uri = savedInstanceState.getParcelable(ARG_URI);
            showDetectedDialogFlag = false;
        }
        // The presenter is initialized with the domain and has this view attached before either
        // verify path runs, because verifyAndProceed calls isDomainAccount.
        presenter = new DefaultJoinMeetPresenter();
        presenter.initialize(this.domain);
        presenter.attachView(this);
        if (showDetectedDialogFlag) {
            showDetectedLinkDialog(this);
        } else {
            // Success joins the domain through the presenter. Failure dialogs come from
            // DomainCheckCallback, not from this callback.
            verifyAndProceed(this.uri, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    // domain verified, continue to open.
                    presenter.joinMeetDomain(domain);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }
    }

    /**
     * Three outcomes. A logged-in user whose domain is not a domain account succeeds at once, with
     * no network call. On a tablet, a domain without the suffix string resource gets the
     * page-not-found dialog. Otherwise the progress indicator is shown and validateGroup checks
     * the host. On tablets, domain must be non-null, because endsWith is called on it.
     */
    private void verifyAndProceed(Uri uri, Callback<Void> callback) {
        boolean isTablet = DeepLinkUtil.isTablet();

        if (MeetSdk.isLoggedIn() && !presenter.isDomainAccount(this.domain)) {
            callback.onCompleted(null);
            return;
        }

        if (isTablet && !domain.endsWith(getResources().getString(R.string.moxo_domain_suffix))) {
            showPageNotFoundDialog();
            return;
        }

        showProgress();
        validateGroup(uri, new DomainCheckCallback(this, isTablet, callback));
    }

    /**
     * Returns this activity's own launch intent, with the detection flag set to false, so that
     * replaying it goes straight to verification.
     */
    final Intent copyIntentWithoutDialog() {
        Intent intent = getIntent();
        intent.putExtra(ARG_SHOW_DETECTED_DIALOG, false);
        return intent;
    }

    /**
     * Requests the "/group" object of the link's host and reports success only for a subscribed group.
     */
    private void validateGroup(Uri uri, Callback<Void> callback) {
        String path = uri.getPath();
        String normalUri = uri.toString();
        String groupUrl = normalUri.substring(0, normalUri.indexOf(path)) + "/group";
        // A new client is built for each call, with a 10-second connect timeout. enqueue delivers
        // results on an OkHttp background thread, so every outcome is posted with runOnUiThread
        // before the callback, which may show dialogs, is touched.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(groupUrl).get().build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("HandleJoinMeetActivity", "validateGroup({}) failed with exception({})", groupUrl, e);
                runOnUiThread(() -> {
                    callback.onError(-1, "can not open /group");
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d("HandleJoinMeetActivity", "validateGroup({}), receive response({})", groupUrl, response);
                // A non-200 response is closed and reported as an error without its body being
                // read.
                if (response.code() != 200) {
                    response.close();
                    runOnUiThread(() -> {
                        callback.onError(-1, "can not retrieve group object");
                    });
                } else {
                    // Only object.group.status equal to GROUP_NORMAL_SUBSCRIPTION or
                    // GROUP_TRIAL_SUBSCRIPTION counts as valid. Missing keys, any other status, or
                    // a body that fails to parse all leave active false and report an invalid
                    // group.
                    boolean active = false;
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        JSONObject objectJson = json.optJSONObject("object");
                        if (objectJson != null) {
                            JSONObject group = objectJson.optJSONObject("group");
                            if (group != null) {
                                String status = group.optString("status");
                                active = "GROUP_NORMAL_SUBSCRIPTION".equals(status) ||
                                        "GROUP_TRIAL_SUBSCRIPTION".equals(status);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (active) {
                        runOnUiThread(() -> callback.onCompleted(null));
                    } else {
                        runOnUiThread(() -> callback.onError(-1, "invalid group"));
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Set before super so that leaving this activity has no exit animation, which matches the
        // no-animation launch flag.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the presenter and the progress helper tied to this activity.
        presenter.cleanup();
        ProgressHelper.release(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the three values onCreate falls back to. The detection flag is not saved, so a
        // restored activity always verifies directly.
        outState.putString(ARG_MEET_ID, meetId);
        outState.putString(ARG_DOMAIN, domain);
        outState.putParcelable(ARG_URI, uri);
    }

}
