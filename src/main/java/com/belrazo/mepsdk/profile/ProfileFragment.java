/*
 * Runs the signed-in user's profile screen: avatar, name with either a presence dot or a title,
 * update and pending-invite counts, a collapsible horizontal row of quick links, a collapsible
 * personal QR code, help, policy and logout entries, and an optional powered-by logo. The fragment
 * is the view half of a presenter pair: onCreate builds the adapter and presenter, onViewCreated
 * binds the views and only then attaches the fragment, and the presenter pushes data back through
 * the show methods. Organization settings decide which help, policy and pending sections appear,
 * both at bind time and whenever the organization reports an update, because the fragment listens
 * to it until onDestroyView. The quickLinksShown and qrShown flags are shared by the quick-link
 * and QR paths, so showQuickLinks and showAvatar hide the divider above them only when both flags
 * are false.
 */
package com.belrazo.mepsdk.profile;

import android.content.DialogInterface;
import com.belrazo.binder.core.config.FeatureConfig;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.link.DeepLinkUtil;

import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.config.AppConfig;
import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.HorizontalPagingIndicator;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.PresenceFeatures;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.avatar.AvatarHelper;
import com.belrazo.mepsdk.dashboard.MoreLinksFragment;
import com.belrazo.mepsdk.dashboard.QuickLinkAdapter;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.profile.inbox.InboxFragment;
import com.belrazo.mepsdk.profile.pendinginvites.PendingInvitesFragment;
import com.belrazo.mepsdk.util.MepCommonUtil;
import com.belrazo.mepsdk.util.MepUiUtil;
import com.belrazo.mepsdk.util.BelrazoLogoHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceDotTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Acts as the presenter's view, as the click target for quick-link items and as a listener on the
 * organization group entity, so data, taps and settings changes all end up adjusting the same set
 * of views held in the fields below.
 */
public class ProfileFragment extends BaseFragment implements ProfileView, QuickLinkAdapter.OnQuickLinkClickListener,
        GroupEntity.GroupListener {
    private static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Control items
     */
    private MXProfileItemView updatesGroup;
    /**
     * Row whose info text carries the pending-invite count passed to showBadgeCount.
     */
    private MXProfileItemView pendingInvitesGroup;
    /**
     * Container for the pending section; hidden whenever the organization reports pending items as
     * hidden.
     */
    private View pendingItemsGroup;
    // Quick Links
    private View quickLinkDivider;
    private MXProfileItemView quickLinksItem;
    private RecyclerView quickLinksRecycler;
    private QuickLinkAdapter quickLinkAdapter;
    /**
     * Dot indicator tied to quickLinksRecycler; its count and visibility are recomputed only by
     * updatePagingIndicatorVisibility or forced off on collapse.
     */
    private HorizontalPagingIndicator pagingIndicator;
    private View quickLinkSpacer;
    // Personal QR Code
    private MXProfileItemView personalQrItem;
    /**
     * personalQrcodeGroup is the whole QR section, shown only by showAvatar; personalQrLayout is
     * the expandable part toggled by personalQrItem.
     */
    private View personalQrLayout, personalQrcodeGroup;
    private ImageView qrCodeImage;
    private View helpCenterGroup;
    private View contactSupportGroup;
    private View cardViewHelp;
    private View itemHelpSupport;

    // Abstract Group
    private View abstractGroup;
    private View logoutButton;

    private MXCoverView avatar;
    private TextView nameText;

    private TextView brandNameText;
    private ImageView poweredByImage;

    private View policiesGroup;
    /**
     * Single policies entry used in place of the help card when help is off and terms are shown.
     */
    private View policiesSingle;
    private View dividerPoliciesSingle;
    private MXPresenceDotTextView presenceDot;

    private TextView titleText;
    private ProfilePresenter presenter;
    /**
     * Ensures presenter.onProfileChanged runs only on the first time this fragment instance
     * becomes visible.
     */
    private boolean visibleHintSent = false;
    /**
     * True while showQuickLinks last received a non-empty list; read together with qrShown to
     * decide the divider.
     */
    boolean quickLinksShown = false;
    /**
     * True while showAvatar last received a bitmap in help mode.
     */
    boolean qrShown = false;

    /**
     * Picks how many paging dots to show from the adapter's link count: on tablets the indicator
     * is always hidden; more than four links gives a fixed three dots, three or four links give
     * one fewer dot than links, and two or fewer hide it. For example 4 links give 3 dots, 3 links
     * give 2 dots and 9 links still give 3. The second argument passed is 0 in every case.
     */
    private void updatePagingIndicatorVisibility() {
        if (CommonHelper.isTablet(getContext())) {
            Log.d(TAG, "checkPagingIndicatorVisibility: always hidden on tablet");
            pagingIndicator.setVisibility(View.GONE);
            return;
        }

        // Without an adapter the indicator keeps whatever visibility it already had.
        if (quickLinkAdapter == null) {
            return;
        }
        int total = quickLinkAdapter.getLinkCount();
        Log.d(TAG, "checkPagingIndicatorVisibility: total={}", total);
        if (total > 4) {
            pagingIndicator.setIndicatorCount(3, 0);
            pagingIndicator.setVisibility(View.VISIBLE);
        } else if (total > 2) {
            pagingIndicator.setIndicatorCount(total - 1, 0);
            pagingIndicator.setVisibility(View.VISIBLE);
        } else {
            pagingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the presence dot and the title text so that exactly one of them is visible: the dot
     * needs presence enabled globally plus a profile user that allows presence, otherwise the
     * title shows. The views are checked for null because this can be called before onViewCreated
     * binds them.
     */
    private void updateStatusVisibility() {
        UserEntity2 user = presenter.getProfileUser();
        boolean showStatus = PresenceFeatures.isPresenceEnabled() && user != null && user.canShowPresence();
        if (presenceDot != null) {
            presenceDot.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        }
        if (titleText != null) {
            titleText.setVisibility(showStatus ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Asks for confirmation before logging out. On confirm, a logout listener registered on the
     * client takes over and receives the logout button as its source with a null payload; with no
     * listener, the presenter refreshes the profile instead. Cancel only dismisses the dialog.
     */
    private void showLogoutConfirmation() {
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(getContext());
        dialogBuilder.setMessage(R.string.Are_you_sure_you_want_to_log_out)
                .setPositiveButton(R.string.Log_Out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActionListener<Void> actionListener = MeetSdk.getClient().getLogoutListener();
                        if (actionListener != null) {
                            Log.i(TAG, "on logout button clicked: callback to 3rd party");
                            actionListener.onAction(logoutButton, null);
                        } else {
                            presenter.refreshProfile();
                        }
                    }
                }).setNegativeButton(R.string.Cancel, null);
        // Button colors are applied after show() because an AlertDialog creates its buttons only
        // once it is shown; before that getButton returns null.
        AlertDialog alertDialog = dialogBuilder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                AppResources.getColor(R.color.mxRed));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                BrandingManager.getInstance().getBrandingColor());
        /* if api level >= 29, keep force dark off for the negative button */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setForceDarkAllowed(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Reapplies the same visibility rules that onViewCreated applied at bind time, using the
     * organization's current help, terms and pending flags, and refreshes the presence-or-title
     * swap. A null organization counts as help disabled. For example, with help on and terms
     * shown, the policies group is visible while the single policies entry and its divider are
     * hidden.
     */
    @Override
    public void onGroupUpdated() {
        updateStatusVisibility();
        GroupEntity group = SessionManager.getInstance().getGroupManager().getOrganization();
        boolean isHelpEnabled = group != null && group.isShowHelpSupport();
        boolean isTermsHidden = SessionManager.getInstance().getGroupManager().getOrganization().isHideTermsPolicy();
        if (itemHelpSupport != null) {
            itemHelpSupport.setVisibility(isHelpEnabled ? View.VISIBLE : View.GONE);
        }
        if (cardViewHelp != null) {
            cardViewHelp.setVisibility(isHelpEnabled ? View.VISIBLE : View.GONE);
        }
        if (policiesGroup != null) {
            policiesGroup.setVisibility(isTermsHidden ? View.GONE : View.VISIBLE);
        }
        if (policiesSingle != null) {
            policiesSingle.setVisibility(!isHelpEnabled && !isTermsHidden ? View.VISIBLE : View.GONE);
        }
        if (dividerPoliciesSingle != null) {
            dividerPoliciesSingle.setVisibility(!isHelpEnabled && !isTermsHidden ? View.VISIBLE : View.GONE);
        }
        boolean isPendingHidden = SessionManager.getInstance().getGroupManager().getOrganization().isPendingItemsHidden();
        if (pendingItemsGroup != null) {
            pendingItemsGroup.setVisibility(isPendingHidden ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onGroupSubscribed() {
    }

    @Override
    public void onError(int errCode, String errMsg) {
        //Do nothing
    }

    /**
     * The more item is recognised by identity against the adapter's MORE_LINK constant and opens
     * the full link list; any other link is handed to the client's add-file listener with the
     * remaining arguments null, and is ignored if no such listener is set.
     */
    @Override
    public void onQuickLinkClick(QuickLinkData link) {
        if (link == QuickLinkAdapter.MORE_LINK) {
            Log.d(TAG, "onItemClick: click more");
            UiUtils.showFragment(getContext(), ActivityRegistry.getActivityClass(8),
                    MoreLinksFragment.class.getName(), null, MoreLinksFragment.TAG);
        } else {
            final MepClientInternal.AddFileListener addFileListener = MepClientInternal.getAddFileListener();
            if (addFileListener != null) {
                addFileListener.onClick(null, null, link, null);
            }
        }
    }

    /**
     * Fills the header from a member record; the title text set here stays hidden while the
     * presence dot is shown.
     */
    @Override
    public void showUser(OrgMember user) {
        // Load avatar to imageview
        AvatarHelper.showUserCover(avatar, user, false);
        nameText.setText(ShareUtils.getDisplayName(user));
        titleText.setText(MepUiUtil.getDisplayLabel(user));
    }

    /**
     * Replaces the adapter's links, unlike showShortcuts, which appends. A null or empty list
     * clears the adapter with an empty list, marks quick links as not shown and hides the quick
     * links row, and the divider goes away only if the QR section is not showing either. The
     * paging dots are recomputed only while the row is expanded, because the expand handler
     * recomputes them when it opens.
     */
    @Override
    public void showQuickLinks(List<QuickLinkData> links) {
        if (links != null && !links.isEmpty()) {
            quickLinksShown = true;
            quickLinkDivider.setVisibility(View.VISIBLE);
            // Show Quick links item
            quickLinksItem.setVisibility(View.VISIBLE);
            if (quickLinkAdapter != null) {
                quickLinkAdapter.setLinks(links);
                quickLinkAdapter.notifyDataSetChanged();
            }
        } else {
            quickLinksShown = false;
            if (!qrShown & !quickLinksShown) {
                quickLinkDivider.setVisibility(View.GONE);
            }
            // Hide Quick Links item
            quickLinksItem.setVisibility(View.GONE);
            if (quickLinkAdapter != null) {
                quickLinkAdapter.setLinks(links == null ? new ArrayList<>() : links);
                quickLinkAdapter.notifyDataSetChanged();
            }
        }
        if (quickLinksRecycler.getVisibility() == View.VISIBLE) {
            updatePagingIndicatorVisibility();
        }
    }

    /**
     * Appends links to the adapter and reveals the divider and quick links row if they were
     * hidden; does nothing for an empty list. The list must not be null since isEmpty is called on
     * it directly.
     */
    @Override
    public void showShortcuts(List<QuickLinkData> links) {
        if (!links.isEmpty()) {
            // Show Quick Links Layout
            if (quickLinkDivider != null && quickLinkDivider.getVisibility() == View.GONE) {
                quickLinkDivider.setVisibility(View.VISIBLE);
            }
            if (quickLinksItem != null && quickLinksItem.getVisibility() == View.GONE) {
                quickLinksItem.setVisibility(View.VISIBLE);
            }
            if (quickLinkAdapter != null) {
                // add links to the Adapter
                quickLinkAdapter.addLinks(links);
                quickLinkAdapter.notifyDataSetChanged();
            }
            updatePagingIndicatorVisibility();
        }
    }

    /**
     * Writes the pending-invite count as plain text into the pending invites row, so 0 shows as
     * "0" rather than hiding the row.
     */
    @Override
    public void showBadgeCount(int count) {
        Log.d(TAG, "showPendingInvitesCount: count={}", count);
        if (pendingInvitesGroup != null) {
            pendingInvitesGroup.setInfoText(String.valueOf(count));
        }
    }

    /**
     * Drops the links belonging to each given binder, then hides the divider and quick links row
     * once the adapter has no items left, without consulting qrShown. A null collection skips the
     * removal but still runs the empty check and the paging update.
     */
    @Override
    public void showMembers(Collection<UserBinder> binders) {
        if (binders != null) {
            for (UserBinder binder : binders) {
                quickLinkAdapter.removeLinksForBinder(binder);
            }
            quickLinkAdapter.notifyDataSetChanged();
        }
        if (quickLinkAdapter != null && quickLinkAdapter.getItemCount() == 0) {
            if (quickLinkDivider != null) {
                quickLinkDivider.setVisibility(View.GONE);
            }
            if (quickLinksItem != null) {
                quickLinksItem.setVisibility(View.GONE);
            }
        }
        updatePagingIndicatorVisibility();
    }

    /**
     * Lets the adapter merge the given options into its current links, then recomputes the paging
     * dots.
     */
    @Override
    public void showLinks(List<QuickLinkData> options) {
        quickLinkAdapter.updateLinks(options);
        updatePagingIndicatorVisibility();
    }

    /**
     * Removes links whose feed items the adapter judges deleted, then applies the same
     * empty-adapter hiding as showMembers.
     */
    @Override
    public void showBinders(List<FeedItem> items) {
        quickLinkAdapter.removeDeletedLinks(items);
        if (quickLinkAdapter != null && quickLinkAdapter.getItemCount() == 0) {
            if (quickLinkDivider != null) {
                quickLinkDivider.setVisibility(View.GONE);
            }
            if (quickLinksItem != null) {
                quickLinksItem.setVisibility(View.GONE);
            }
        }
        updatePagingIndicatorVisibility();
    }

    /**
     * Writes the updates total as text into the updates row.
     */
    @Override
    public void showTotal(int total) {
        Log.d(TAG, "showUpdatesCount: count={}", total);
        if (updatesGroup != null) {
            updatesGroup.setInfoText(String.valueOf(total));
        }
    }

    /**
     * The adapter and presenter are created here rather than with the view, so they outlive view
     * recreation; the presenter is initialized with no arguments before any view is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        quickLinkAdapter = new QuickLinkAdapter(getHostActivity(), 1, this);
        presenter = new ProfilePresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_profile, container, false);
    }

    /**
     * Releases what presenter.initialize set up in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    /**
     * Mirrors the end of onViewCreated: the group listener is removed and the presenter detached,
     * so no organization or presenter callbacks reach this fragment after its views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SessionManager.getInstance().getGroupManager().getOrganization().removeListener(this);
        presenter.detachView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        updateStatusVisibility();
    }

    /**
     * Binds every view and click handler first and attaches the presenter last, so presenter
     * callbacks always find the fields set. Quick links, the paging dots and the QR section start
     * hidden and are revealed by later presenter calls.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvVersion = (TextView) view.findViewById(R.id.tv_version);
        // Shows the app version as the version name followed by the version code in parentheses.
        tvVersion.setText(String.format("%s (%s)", CommonHelper.getVersionName(getContext(), "6.1.0"),
                CommonHelper.getVersionCode(getContext(), 210616)));
        tvVersion.setVisibility(View.VISIBLE);
        brandNameText = view.findViewById(R.id.tv_brand_name);
        // The organization brand name is shown only on tablets.
        if (DeepLinkUtil.isTablet(getHostActivity())) {
            brandNameText.setText(SessionManager.getInstance().getGroupManager().getOrganization().getOrgBrandName());
            brandNameText.setVisibility(View.VISIBLE);
        } else {
            brandNameText.setVisibility(View.GONE);
        }
        avatar = (MXCoverView) view.findViewById(R.id.profile_avatar);
        nameText = (TextView) view.findViewById(R.id.profile_name);
        titleText = (TextView) view.findViewById(R.id.profile_title);
        presenceDot = view.findViewById(R.id.dot_presence);
        // setup account infomation item
        abstractGroup = view.findViewById(R.id.profile_abstract_group);
        // a client's own profile is the client screen
        abstractGroup.setOnClickListener(v -> startActivity(presenter.getProfileUser().isStandardUser()
                ? ProfileDetailsActivity.createAccountIntent(getHostActivity(), presenter.getProfileUser(), false)
                : ProfileDetailsActivity.createExternalIntent(getHostActivity(), presenter.getProfileUser())));
        // Run here as well as in onStart because presenceDot and titleText have only now been
        // bound.
        updateStatusVisibility();

        // setup updates group
        updatesGroup = (MXProfileItemView) view.findViewById(R.id.profile_updates_group);
        updatesGroup.setOnClickListener(v ->
                UiUtils.showFragment(getContext(), ActivityRegistry.getActivityClass(8),
                        InboxFragment.class.getName(), null,
                        InboxFragment.class.getSimpleName()));
        // Pending Invites
        boolean isPendingHidden = SessionManager.getInstance().getGroupManager().getOrganization().isPendingItemsHidden();
        // The pending flag read just above is applied to the pending section a few lines down.
        pendingInvitesGroup = (MXProfileItemView) view.findViewById(R.id.profile_pending_invites_group);
        pendingInvitesGroup.setOnClickListener(v ->
                UiUtils.showFragment(getContext(), ActivityRegistry.getActivityClass(8),
                        PendingInvitesFragment.class.getName(), null,
                        PendingInvitesFragment.class.getSimpleName()));
        pendingItemsGroup = view.findViewById(R.id.profile_pending_items_group);
        pendingItemsGroup.setVisibility(isPendingHidden ? View.GONE : View.VISIBLE);
        // Divider
        quickLinkDivider = view.findViewById(R.id.quick_link_divider);
        // Quick Links item
        quickLinksItem = (MXProfileItemView) view.findViewById(R.id.item_quick_links);
        // The down arrow marks the row as collapsed; the click handler swaps it to up when
        // expanding.
        quickLinksItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
        quickLinkSpacer = view.findViewById(R.id.quick_link_spacer);
        quickLinkSpacer.setVisibility(View.GONE);
        pagingIndicator = (HorizontalPagingIndicator) view.findViewById(R.id.paging_indicator);
        pagingIndicator.setVisibility(View.GONE);
        quickLinksRecycler = (RecyclerView) view.findViewById(R.id.rv_quick_links);
        quickLinksRecycler
                .setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,
                        false));
        quickLinksRecycler.setAdapter(quickLinkAdapter);
        quickLinksRecycler.setVisibility(View.GONE);
        // The row and divider stay hidden until the presenter supplies links through
        // showQuickLinks or showShortcuts.
        quickLinksItem.setVisibility(View.GONE);
        quickLinkDivider.setVisibility(View.GONE);
        // Expanding shows the recycler and spacer and recomputes the paging dots; collapsing hides
        // all three, so the dots never show over a collapsed row.
        quickLinksItem.setOnClickListener(v -> {
            if (quickLinksRecycler.getVisibility() == View.GONE) {
                quickLinksRecycler.setVisibility(View.VISIBLE);
                quickLinkSpacer.setVisibility(View.VISIBLE);
                updatePagingIndicatorVisibility();
                quickLinksItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_up);
            } else {
                quickLinksRecycler.setVisibility(View.GONE);
                quickLinkSpacer.setVisibility(View.GONE);
                pagingIndicator.setVisibility(View.GONE);
                quickLinksItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
            }
        });
        // Links the dots to the recycler so they follow its horizontal scroll position.
        pagingIndicator.attachToRecyclerView(quickLinksRecycler);
        // Personal QR Code
        personalQrcodeGroup = view.findViewById(R.id.profile_personal_qrcode_group);
        // Hidden until showAvatar supplies a QR bitmap in help mode.
        personalQrcodeGroup.setVisibility(View.GONE);
        personalQrLayout = view.findViewById(R.id.layout_personal_qr_code);
        personalQrLayout.setVisibility(View.GONE);
        personalQrItem = (MXProfileItemView) view.findViewById(R.id.item_personal_qrcode);
        personalQrItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
        // Expands or collapses only the inner QR layout, swapping the arrow to match; the outer QR
        // section stays as showAvatar set it.
        personalQrItem.setOnClickListener(v -> {
            if (personalQrLayout.getVisibility() == View.GONE) {
                personalQrLayout.setVisibility(View.VISIBLE);
                personalQrItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_up);
            } else {
                personalQrLayout.setVisibility(View.GONE);
                personalQrItem.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
            }
        });
        qrCodeImage = (ImageView) view.findViewById(R.id.iv_qr_code);
        // tapping my QR code opens it full screen for quick connect
        qrCodeImage.setOnClickListener(v ->
                UiUtils.showFragment(getContext(), ActivityRegistry.getActivityClass(8),
                        QuickConnectFragment.class.getName(), null,
                        QuickConnectFragment.class.getSimpleName()));
        GroupEntity group = SessionManager.getInstance().getGroupManager().getOrganization();
        // A null organization is treated as help disabled.
        boolean isHelpEnabled = group != null && group.isShowHelpSupport();
        // Help Section

        cardViewHelp = view.findViewById(R.id.card_view_help);
        itemHelpSupport = view.findViewById(R.id.item_help_support);
        itemHelpSupport.setVisibility(isHelpEnabled ? View.VISIBLE : View.GONE);
        cardViewHelp.setVisibility(isHelpEnabled ? View.VISIBLE : View.GONE);

        // Help Center
        helpCenterGroup = view.findViewById(R.id.profile_help_center);
        helpCenterGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MepCommonUtil.openHelpPage(getContext());
            }
        });

        // Contact Support
        contactSupportGroup = view.findViewById(R.id.profile_contact_support);
        contactSupportGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MepCommonUtil.openSupportPage(getHostActivity());
            }
        });

        // Terms and Policies
        boolean isTermsHidden = SessionManager.getInstance().getGroupManager().getOrganization().isHideTermsPolicy();
        // Shared by both policy entries so each opens the same policies page.
        View.OnClickListener termsClickListener = v -> MepCommonUtil.openPolicies(getContext());
        policiesGroup = view.findViewById(R.id.profile_policies);
        policiesGroup.setVisibility(isTermsHidden ? View.GONE : View.VISIBLE);
        policiesGroup.setOnClickListener(termsClickListener);
        policiesSingle = view.findViewById(R.id.profile_policies_single);
        policiesSingle.setOnClickListener(termsClickListener);
        // The single entry and its divider appear only when the help card is hidden and terms are
        // not; with help on, the policies group inside the help area is used instead.
        policiesSingle.setVisibility(!isHelpEnabled && !isTermsHidden ? View.VISIBLE : View.GONE);
        dividerPoliciesSingle = view.findViewById(R.id.divider_policies_single);
        dividerPoliciesSingle.setVisibility(!isHelpEnabled && !isTermsHidden ? View.VISIBLE : View.GONE);
        // Logout button
        logoutButton = view.findViewById(R.id.profile_logout);
        logoutButton.setVisibility(View.VISIBLE);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutConfirmation();
            }
        });

        // Powered Logo
        poweredByImage = view.findViewById(R.id.powered_by_belrazo);
        BelrazoLogoHelper.loadDefaultLogo(poweredByImage, AppResources.getAppContext());
        poweredByImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BelrazoLogoHelper.openLogoUrl(getHostActivity(), true);
            }
        });
        // Hidden when the feature config asks for the powered-by logo to be hidden, otherwise
        // shown.
        int poweredVisibility = FeatureConfig.getInstance().isPoweredByHidden() ? View.GONE : View.VISIBLE;
        poweredByImage.setVisibility(poweredVisibility);

        // observe the Group
        SessionManager.getInstance().getGroupManager().getOrganization().addListener(this);

        // Attached last so the presenter's first callbacks find every view bound and listener set.
        presenter.attachView(this);
    }

    /**
     * The bitmap is shown as the personal QR code and reveals the QR section with its divider only
     * when help mode is on and a bitmap is given. Otherwise the section is hidden, and the divider
     * also goes unless quick links are currently shown.
     */
    @Override
    public void showAvatar(Bitmap avatar, boolean isHelpMode) {
        if (isHelpMode && avatar != null) {
            qrCodeImage.setImageBitmap(avatar);
            personalQrcodeGroup.setVisibility(View.VISIBLE);
            qrShown = true;
            quickLinkDivider.setVisibility(View.VISIBLE);
        } else {
            qrShown = false;
            if (!qrShown & !quickLinksShown) {
                quickLinkDivider.setVisibility(View.GONE);
            }
            personalQrcodeGroup.setVisibility(View.GONE);
        }
    }

    /**
     * On every transition to visible the presence-or-title swap is refreshed, but the presenter is
     * told about the profile only on the first one, guarded by visibleHintSent.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint(), isVisibleToUser={}", isVisibleToUser);
        if (isVisibleToUser) {
            if (!visibleHintSent) {
                visibleHintSent = true;
                presenter.onProfileChanged();
            }
            updateStatusVisibility();
        }
    }

    /**
     * Passes the presence info to the dot view, which renders the status. The info must not be
     * null because it is logged through toString first.
     */
    @Override
    public void showPresence(PresenceInteractor.PresenceInfo info) {
        Log.d(TAG, "showPresenceInfo(), {}", info.toString());

        if (info.hasCustomMessage) {
            String message = info.message;
        }

        if (info.status == 300 && TextUtils.isEmpty(info.message)) {
            AppResources.getString(R.string.Presence_Invisible);
        }

        presenceDot.setStatus(info);
    }

    /**
     * Resets the stored SSO login preference to false when the presenter reports an error.
     */
    @Override
    public void showError() {
        PreferenceHelper.put(getContext(), "tag_sso_login", Boolean.FALSE);
    }

    @Override
    public void hideLoading() {
        // After a logout that switched accounts, opens the home window of the account now current,
        // from the application context rather than this fragment's own.
        MepClientInternal.showHome(AppResources.getAppContext());
    }

}
