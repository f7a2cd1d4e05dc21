/*
 * Shows the signed-in user's profile screen: avatar, name, label, app version, organization-driven
 * help, policy and QR-scan entries, logout, and on tablets an account-switch menu item with a
 * badge. The ProfilePresenterImpl built in the constructor is attached once the views are wired in
 * onViewCreated, detached in onDestroyView and cleaned up in onDestroy, and it drives the screen
 * through ProfileView callbacks such as showUser. The fragment also listens to the session's
 * organization so onGroupUpdated can re-apply the help and policy visibility rules. On tablets a
 * repeating task started in onStart and cancelled in onStop keeps the account badge refreshed.
 */
package com.belrazo.mepsdk.profile;

import android.Manifest;
import com.belrazo.mepsdk.MepClientInternal;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.core.mvp.MvpFragment;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.widget.ExtBadgeView;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountActivity;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.avatar.AvatarHelper;
import com.belrazo.mepsdk.util.InviteLinkHandler;
import com.belrazo.mepsdk.util.MepCommonUtil;
import com.belrazo.mepsdk.util.MepUiUtil;
import com.belrazo.mepsdk.util.BelrazoLogoHelper;
import com.belrazo.mepsdk.util.SsoHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXProfileItemView;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import base.app.module.ModuleManager;
import app.link.DeepLinkUtil;

/**
 * Implements ProfileView so the presenter can drive it and GroupListener so organization changes
 * reach onGroupUpdated; of the view callbacks implemented here, only showUser, showError and
 * hideLoading do anything.
 */
public class ClientProfileFragment extends MvpFragment implements ProfileView, GroupEntity.GroupListener {
    private static final String TAG = ClientProfileFragment.class.getSimpleName();

    private MXCoverView avatarView;
    private TextView nameView;
    private TextView emailView;
    private TextView brandNameView;
    private View policiesView;
    private View policiesSingleView;
    private View logoutView;
    private View helpCenterView;
    private View contactSupportView;
    private MXProfileItemView helpSupportItem;
    private View helpCardView;
    /**
     * Host callback for header taps and Up navigation; it may be null, so each use is
     * null-checked.
     */
    private ProfileListener listener;
    private ProfilePresenter presenter;
    private ImageView poweredByView;

    /**
     * Set only when the tablet menu is inflated, so it stays null on phones and before the menu is
     * built.
     */
    private ExtBadgeView badgeView;
    /**
     * Periodic badge-refresh task, created in onStart and cancelled in onStop, on tablets only.
     */
    private ThreadHelper.Task<Void> accountTask;

    /**
     * The presenter exists from construction so onDestroy can always call cleanup, but it receives
     * this view only in onViewCreated.
     */
    public ClientProfileFragment() {
        presenter = new ProfilePresenterImpl();
        presenter.initialize(null);
    }

    /**
     * Asks AccountManager for the total inactive-account badge count and writes it into the tablet
     * badge; errors are dropped, leaving the last count shown.
     */
    private void loadBadgeCount() {
        AccountManager.getInstance().queryTotalInactiveBadgeNumber(new Callback<Integer>() {
            @Override
            public void onCompleted(final Integer count) {
                Log.v(TAG, "Update badge number {}", count);
                // The count can arrive on a phone, where no badge view exists, or before the
                // options menu has been created.
                if (badgeView != null) {
                    badgeView.setBadgeCount(count);
                }
            }

            @Override
            public void onError(final int errorCode, final String errorMsg) {
            }
        });
    }

    /**
     * Asks the user to confirm logout; the positive button hands off to presenter.refreshProfile,
     * while Cancel only dismisses the dialog.
     */
    private void showLogoutDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setMessage(R.string.Are_you_sure_you_want_to_log_out)
                .setPositiveButton(R.string.Log_Out, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (presenter != null) {
                                    presenter.refreshProfile();
                                }
                            }
                        })
                .setNegativeButton(R.string.Cancel, null);
        AlertDialog dialog = builder.show();
        // Button colors are set after show() because AlertDialog creates its buttons only then:
        // logout in red, cancel in the brand color.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppResources.getColor(R.color.mxRed));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(BrandingManager.getInstance().getBrandingColor());
        // On Android 10 and later, the cancel button opts out of force-dark so its brand color is
        // not recolored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setForceDarkAllowed(false);
        }
    }


    /**
     * Launches the scanner with request code 1001, which onActivityResult matches. If an installer
     * exists but the scanner module is absent, it installs the module and calls itself again once
     * installed; otherwise it requests camera permission and scans in the permission callback.
     */
    private void startQrScan() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        final QRScannerModule scannerModule = (QRScannerModule) ModuleManager.getModule(QRScannerProvider.class);
        // Both conditions are needed: with no installer the else branch runs, and the
        // scannerModule null check there then skips the scan.
        if (ModuleManager.getInstaller() != null && scannerModule == null) {
            // Scanner module not installed yet: install on demand, then retry
            ModuleManager.getInstaller().install("QRScanner", new ModuleManager.InstallListener() {
                @Override
                public void onInstallStateUpdated(ModuleManager.InstallState state) {
                    Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
                    if (state == ModuleManager.InstallState.INSTALLED) {
                        startQrScan();
                    } else {
                        // Any reported state other than INSTALLED shows the feature-unavailable
                        // notice.
                        MepCommonUtil.showFeatureUnavailable(getActivity());
                    }

                }

            });
        } else {
            mPermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1001,
                    new PermissionHelper.ResultListener() {
                        @Override
                        public void onResult(int grantResult) {
                            if (scannerModule != null) {
                                scannerModule.scan(ClientProfileFragment.this, 1001);
                            }
                        }
                    });
        }
    }

    @Override
    public void showBinders(List<FeedItem> binders) {

    }

    @Override
    public void showLinks(List<QuickLinkData> links) {
    }

    @Override
    public void showMembers(Collection<UserBinder> users) {
    }

    @Override
    public void showBadgeCount(int count) {
    }

    @Override
    public void showAvatar(Bitmap bmp, boolean account) {
    }

    @Override
    public void showTotal(int total) {
    }

    @Override
    public void onGroupSubscribed() {
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
    }

    @Override
    public void showError() {
        // Resets the stored SSO-login flag to false whenever the presenter reports an error.
        PreferenceHelper.put(getContext(), "tag_sso_login", Boolean.FALSE);
    }

    /**
     * After a logout that switched accounts, opens the home window of the account now current.
     */
    @Override
    public void hideLoading() {
        MepClientInternal.showHome(getActivity());
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceInfo info) {

    }

    @Override
    public void showUser(OrgMember user) {
        // Fills the header from the presenter's user: cover avatar, display name, and MepUiUtil's
        // label in the email line.
        AvatarHelper.showUserCover(avatarView, user, false);

        nameView.setText(ShareUtils.getDisplayName(user));

        emailView.setText(MepUiUtil.getDisplayLabel(user));
    }

    @Override
    public void showQuickLinks(List<QuickLinkData> links) {

    }

    @Override
    public void showShortcuts(List<QuickLinkData> shortcuts) {

    }

    public void setListener(ProfileListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; any other result is logged and not passed to super.
        if (resultCode == Activity.RESULT_OK) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            switch (requestCode) {
                // Scanner result: the text under the "result" extra is parsed as a URI and
                // dispatched as an invite link.
                case 1001:
                    String result = data.getStringExtra("result");
                    Log.d(TAG, "scan result: {}", result);
                    InviteLinkHandler.dispatchUri(activity, Uri.parse(result));
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only tablets get the account-switch action, whose view opens AccountActivity and carries
        // the inactive-account badge.
        if (DeepLinkUtil.isTablet(getContext())) {
            inflater.inflate(R.menu.menu_account_tab, menu);

            View actionView = menu.findItem(R.id.menu_account_switch).getActionView();
            ImageView iconView = actionView.findViewById(R.id.iv_action_item_switch_account_icon);
            // Alpha 153 out of 255 dims the switch icon to 60% opacity.
            iconView.setImageAlpha(153);
            badgeView = actionView.findViewById(R.id.tv_action_item_switch_account_badge);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountActivity.start(getActivity());
                }
            });
            // Fills the badge as soon as it exists instead of waiting for the next periodic
            // refresh.
            loadBadgeCount();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_my_client_profile, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made at the end of onViewCreated, so neither organization
        // updates nor presenter callbacks reach views that are being released.
        super.onDestroyView();
        SessionManager.getInstance().getGroupManager().getOrganization().removeListener(this);
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.onNavigateUp();
            }
            // Up is consumed even when no listener is set.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On tablets, schedules an empty background step with a 10-second interval; each success
        // calls loadBadgeCount, so the badge refreshes while the fragment is started.
        if (DeepLinkUtil.isTablet(getContext())) {
            // Start update if start again
            accountTask = new ThreadHelper.Task<Void>() {


                @Override
                public void onFail(Throwable error) {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public Void doInBackground() throws Throwable {
                    return null;
                }

                @Override
                public void onSuccess(final Void v) {
                    loadBadgeCount();
                }
            };
            ThreadHelper.executeByCpuAtFixRate(accountTask, 10L, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DeepLinkUtil.isTablet(getContext())) {
            // Cancels the task from onStart, so a stop and restart leaves only the new task
            // running.
            ThreadHelper.cancel(accountTask);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binds each view and applies the organization's visibility rules first, then registers
        // for organization updates and attaches the presenter, so presenter callbacks find the
        // views already bound.
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.ext_profile_toolbar);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is enabled only when the toolbar became the support action bar.
                setHasOptionsMenu(true);
            }
        }

        View groupView = view.findViewById(R.id.profile_upper_group);
        groupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onProfileClick();
                }
            }
        });

        TextView versionView = view.findViewById(R.id.tv_version);
        // Shows the version as "name (code)"; each literal is passed to CommonHelper alongside the
        // context. For example, name 2.0 and code 15 give "2.0 (15)".
        versionView.setText(String.format("%s (%s)",
                CommonHelper.getVersionName(getContext(), "6.1.0"),
                CommonHelper.getVersionCode(getContext(), 210616)));
        versionView.setVisibility(View.VISIBLE);

        brandNameView = view.findViewById(R.id.tv_brand_name);
        // The organization's display name appears under the header only on tablets.
        if (DeepLinkUtil.isTablet(getActivity())) {
            brandNameView.setText(SessionManager.getInstance().getGroupManager().getOrganization().getDisplayName());
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }

        avatarView = view.findViewById(R.id.ext_profile_avatar);
        nameView = view.findViewById(R.id.ext_profile_name);
        emailView = view.findViewById(R.id.ext_profile_email);
        GroupEntity groupEntity = SessionManager.getInstance().getGroupManager().getOrganization();
        // A null organization counts as help support turned off.
        boolean showHelpSupport = groupEntity != null && groupEntity.isShowHelpSupport();
        helpCardView = view.findViewById(R.id.card_view_help);
        helpSupportItem = view.findViewById(R.id.item_help_support);
        helpSupportItem.setVisibility(showHelpSupport ? View.VISIBLE : View.GONE);
        helpSupportItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
        // Toggles the help card between open and closed, flipping the arrow to match.
        helpSupportItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpCardView.getVisibility() == View.GONE) {
                    helpCardView.setVisibility(View.VISIBLE);
                    helpSupportItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_up);
                } else {
                    helpCardView.setVisibility(View.GONE);
                    helpSupportItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
                }

            }

        });
        helpCenterView = view.findViewById(R.id.ext_profile_help_center);
        helpCenterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MepCommonUtil.openSupportPage(getContext());
            }
        });
        contactSupportView = view.findViewById(R.id.ext_profile_contact_support);
        contactSupportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MepCommonUtil.openSupportPage(getActivity());
            }
        });

        policiesView = view.findViewById(R.id.ext_profile_policies);
        boolean hideTermsPolicy = SessionManager.getInstance().getGroupManager().getOrganization().isHideTermsPolicy();
        policiesView.setVisibility(hideTermsPolicy ? View.GONE : View.VISIBLE);
        View.OnClickListener policyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MepCommonUtil.openHelpPage(getContext());
            }
        };
        policiesView.setOnClickListener(policyListener);

        policiesSingleView = view.findViewById(R.id.profile_policies_single);
        policiesSingleView.setOnClickListener(policyListener);
        // The single policies row appears only when help support and hide-terms are both off. For
        // example, help on and hide-terms off leave the standalone policies row visible and the
        // single row gone.
        policiesSingleView.setVisibility(showHelpSupport || hideTermsPolicy ? View.GONE : View.VISIBLE);

        // Profile QR scan feature
        View scanView = view.findViewById(R.id.ext_profile_scan);
        // Scanning is offered only when the organization enables QR codes and SSO is off.
        if (!groupEntity.isQrCodeEnabled() || SsoHelper.isSsoEnabled()) {
            scanView.setVisibility(View.GONE);
        } else {
            scanView.setVisibility(View.VISIBLE);
            scanView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startQrScan();
                }
            });
        }

        logoutView = view.findViewById(R.id.profile_logout);
        logoutView.setVisibility(View.VISIBLE);
        logoutView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

        poweredByView = view.findViewById(R.id.powered_by_belrazo);
        BelrazoLogoHelper.loadDefaultLogo(poweredByView, AppResources.getAppContext());
        poweredByView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BelrazoLogoHelper.openLogoUrl(getActivity(), true);
            }
        });
        // The powered-by logo follows the global FeatureConfig switch, not the organization.
        poweredByView.setVisibility(FeatureConfig.getInstance().isPoweredByHidden() ? View.GONE : View.VISIBLE);

        SessionManager.getInstance().getGroupManager().getOrganization().addListener(this);
        presenter.attachView(this);
    }

    @Override
    public void onGroupUpdated() {
        GroupEntity groupEntity = SessionManager.getInstance().getGroupManager().getOrganization();
        boolean groupShowHelpSupport = groupEntity != null && groupEntity.isShowHelpSupport();
        boolean hideTermsPolicy = SessionManager.getInstance().getGroupManager().getOrganization().isHideTermsPolicy();
        // The views are null until onViewCreated has run, so each one is checked before use.
        if (helpSupportItem != null) {
            helpSupportItem.setVisibility(groupShowHelpSupport ? View.VISIBLE : View.GONE);
            if (groupShowHelpSupport) {
                if (helpCardView.getVisibility() == View.GONE) {
                    helpCardView.setVisibility(View.GONE);
                    helpSupportItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
                } else {
                    helpCardView.setVisibility(View.VISIBLE);
                    helpSupportItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_up);
                }
            } else {
                helpCardView.setVisibility(View.GONE);
                helpSupportItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
            }
        }
        if (policiesView != null) {
            policiesView.setVisibility(hideTermsPolicy ? View.GONE : View.VISIBLE);
        }
        if (policiesSingleView != null) {
            policiesSingleView.setVisibility(groupShowHelpSupport || hideTermsPolicy ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Implemented by the host to react to taps on the profile header and on the Up button.
     */
    public interface ProfileListener {
        void onProfileClick();

        void onNavigateUp();
    }
}
