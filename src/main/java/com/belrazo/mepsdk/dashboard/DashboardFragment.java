/*
 * Runs the main dashboard screen, filling its cards from data a presenter pushes through the
 * DashboardView callbacks: the ongoing meet banner, upcoming meets, team members, projects, feeds,
 * quick links, service-request and contact cards, a QR code and snackbars for transaction progress
 * and network state. onCreate builds the presenter, the adapters and a view model scoped to the
 * activity. onViewCreated binds the views, attaches the presenter and registers the state-flag and
 * action-item observers, and onDestroyView removes those observers. The view callbacks dereference
 * views bound in onViewCreated, so they expect it to have run. Several callbacks reorder children
 * of one shared vertical container depending on which cards currently have data.
 */
package com.belrazo.mepsdk.dashboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.Observable;
import android.databinding.ObservableInt;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.model.entity.ContactEntity;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.pageview.widget.AnnotationWidget;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.floating.FloatingMeetManager;
import com.belrazo.binder.ui.notification.NotificationManager2;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.util.BinderHelper;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.ConnectionMonitor;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.MepClientImpl;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.profile.ProfileFragment;
import com.belrazo.mepsdk.sr.SRLayout;
import com.belrazo.mepsdk.subscription.GeneralFeedDetailActivity;
import com.belrazo.mepsdk.subscription.SubscriptionsActivity;
import com.belrazo.mepsdk.transaction.TransactionListActivity;
import com.belrazo.mepsdk.util.MepCommonUtil;
import com.belrazo.mepsdk.util.BelrazoLogoHelper;
import com.belrazo.mepsdk.util.RecurringMeetUtils;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.ProgressLineView;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.Collection;
import java.util.List;

public class DashboardFragment extends BaseFragment2<DashboardPresenter> implements DashboardView, View.OnClickListener, UpcomingMeetsAdapter.OnMeetClickListener, QuickLinkAdapter.OnQuickLinkClickListener, GeneralFeedAdapter.OnFeedClickListener {

    /**
     * Log tag used by every log call in this fragment.
     */
    public static final String TAG = DashboardFragment.class.getSimpleName();
    /**
     * Argument key read by shouldShowIntroCard; newInstance writes it only when the flag is true,
     * so a missing key reads as false.
     */
    private static final String ARG_SHOW_INTRO_CARD = "show_intro_card";
    /**
     * Argument key read by shouldShowWelcome; it decides whether the greeting, the header views
     * and the getting-started layout are used.
     */
    private static final String ARG_SHOW_WELCOME = "show_welcome_msg";
    /**
     * Saved-state key that keeps introCardGotIt across recreation, so an intro card the user
     * dismissed does not come back after rotation.
     */
    private static final String KEY_INTRO_CARD_GOTIT = "intro_card_got_it";
    /**
     * Request code matched in onActivityResult to handle the result of a meet opened from the
     * calendar.
     */
    private static final int REQUEST_DASHBOARD_MEET_PLAN = 133;

    private View upcomingMeetLayout;
    private View emptyMeetsView;
    private EmptyRecyclerView meetsRecyclerView;
    private TextView meetCountText;
    private TextView meetInfoText;
    private ConstraintLayout meetLayout;
    private ConstraintLayout actionItemsCard;
    private TextView totalCountText;
    private TextView updatesText;
    private ACDLayout acdLayout;
    private NestedScrollView scrollView;
    /**
     * Vertical container whose child order is changed at run time by updateFeedLayouts,
     * findInboxIndex and updateSrPosition; those methods locate cards by scanning its children.
     */
    private LinearLayout itemContainer;
    private UpcomingMeetsAdapter meetsAdapter;
    private ConstraintLayout actionItemLayout;
    private ConstraintLayout welcomeTeamLayout;
    private ImageView callIcon;
    private ImageView callBackground;
    private ImageView qrCodeImage;
    private TextView upcomingMeetText;
    private TextView actionItemsTitle;
    private LinearLayout actionItemsContainer;
    private View qrCodeLayout;
    // sr
    private SRLayout srLayout;
    /**
     * Holder for srLayout in getting-started mode; srLayout is moved between this holder and
     * itemContainer, and it may have only one parent at a time.
     */
    private FrameLayout srContainer;
    // your feed
    private YourFeedLayout yourFeedLayout;
    // quick links
    private QuickLinkLayout quickLinkLayout;
    // inbox
    private InboxLayout inboxLayout;
    // team
    private TextView yourTeamText;
    private TextView relationMoreCountText;
    private ExUnreadBadgeTextView relationUnreadBadge;
    private RecyclerView teamRecyclerView;
    private TeamMemberAdapter teamAdapter;
    private View relationMoreLayout;
    private View guideline;
    private View spaceView;
    // project
    private RecyclerView projectsRecyclerView;
    private ProjectsAdapter projectsAdapter;
    private TextView yourProjectText;
    private TextView projectMoreCountText;
    private ExUnreadBadgeTextView projectUnreadBadge;
    private View projectMoreLayout;

    private TextView welcomeText;
    private TextView userNameText;
    private View headerLayout1, headerLayout2;

    /**
     * Card announcing newly added team members; shown only while shouldShowIntroCard is true and
     * hidden for good once the user taps its button.
     */
    private View introCard;
    private TextView introSubtitle;
    /**
     * Becomes true when the user taps the intro card button; restored from saved state in onCreate
     * and saved in onSaveInstanceState.
     */
    private boolean introCardGotIt;

    private ImageView poweredByImage;

    /**
     * The meet picker currently built; kept so a new picker can close the previous one and so
     * showRecentProjects can rebuild or close it.
     */
    private AlertDialog joinDialog;

    /**
     * Pulse animation for the call icon background; built lazily once and restarted by its own end
     * listener until cancelled.
     */
    private AnimatorSet callPulseAnimator;
    /**
     * Latest list of started meets from showRecentProjects; null until that first runs, and read
     * by the meet banner click and the picker.
     */
    private List<UserBinder> ongoingMeets;
    /**
     * Picker row chosen before Join is tapped; reset to 0 each time the picker is built because 0
     * is the row checked by default.
     */
    private int selectedMeetIndex = 0;
    private ActionItemViewModel actionItemViewModel;

    /**
     * Optional listener notified only when the measured header height actually changes.
     */
    private HeaderHeightListener heightListener;
    /**
     * Last height reported to heightListener, in pixels; starts at 0, so the first measured
     * non-zero height is always reported.
     */
    private int headerHeight = 0;

    /**
     * True while the QR code card is visible; updateFeedLayouts uses it to choose the card after
     * which the feed views are placed.
     */
    private boolean hasQrCode = false;

    /**
     * Registered in onViewCreated only when hasDashboardHeader is true, so header height tracking
     * happens only with the header drawable.
     */
    ViewTreeObserver.OnGlobalLayoutListener headerLayoutListener = () -> {
        updateHeaderHeight();
    };

    /**
     * True when the dashboard_header drawable resolves on a phone; on tablets it stays false and
     * the header gets a flat branding color instead.
     */
    private boolean hasDashboardHeader = false;

    /**
     * Lets a host react to the collapsing area of the header; the height comes from headerLayout2
     * after each layout pass.
     */
    public interface HeaderHeightListener {
        void onHeaderHeightChanged(int newHeight);
    }

    /**
     * Called on every global layout pass, so it compares against the cached height first to avoid
     * notifying the listener for passes that did not change the header.
     */
    private void updateHeaderHeight() {
        int newHeight = headerLayout2.getHeight();
        if ( headerHeight != newHeight ) {
            headerHeight = newHeight;
            if ( heightListener != null ) {
                heightListener.onHeaderHeightChanged(headerHeight);
            }
        }
    }

    /**
     * The argument enables the intro card, and introCardGotIt suppresses it once dismissed; both
     * must hold for the card to show.
     */
    private boolean shouldShowIntroCard() {
        Bundle args = getArguments();
        boolean flag = (args != null) && args.getBoolean(ARG_SHOW_INTRO_CARD, false);
        return flag && !introCardGotIt;
    }

    /**
     * The listener is only stored; it is first called on the next layout pass where the header
     * height differs from the cached value.
     */
    public void setHeaderHeightListener(HeaderHeightListener listener) {
        heightListener = listener;
    }

    /**
     * Either client state flag changing triggers a full rebind of the team list, since each member
     * row may show state taken from those flags.
     */
    private Observable.OnPropertyChangedCallback propertyChangedCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int fieldId) {
            if (observable == MepClientInternal.getOtherStateFlag() || observable == MepClientInternal.getStateFlag()) {
                teamAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Custom snackbar for background transaction processing; its inner views are bound once in
     * showProcessSnackbar and are null until then.
     */
    private Snackbar processSnackbar;
    private ImageView errorIcon;
    private TextView tryAgainText;
    private TextView processInfoText;
    private ProgressLineView processProgressView;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; any message it receives closes the process snackbar, which showCounts
     * uses for a delayed auto-dismiss.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissProcessSnackbar();
        }
    };
    /**
     * Custom snackbar for connection state, built lazily in showNetworkStatus and reused
     * afterwards.
     */
    private Snackbar networkErrorSnackbar;
    private ProgressBar networkProgressBar;

    /**
     * Shows the action items card only when the list is non-empty; a null or empty list hides it.
     */
    private Observer<List<UserBinder>> actionItemsObserver = new Observer<List<UserBinder>>() {
        @Override
        public void onChanged(@Nullable List<UserBinder> userBinders) {
            if ( userBinders != null && userBinders.size() > 0 ) {
                actionItemsCard.setVisibility(View.VISIBLE);

                String totalCount = getResources().getQuantityString(R.plurals.x_Action_Items, userBinders.size(), userBinders.size());
                totalCountText.setText(totalCount);

                // The new-item count is read from the view model at the moment the list changes; a
                // change to the count alone does not rerun this code.
                ObservableInt count = actionItemViewModel.getNewCount();
                int newCount = count.get();
                if ( newCount > 0 ) {
                    updatesText.setVisibility(View.VISIBLE);
                    updatesText.setText(AppResources.getFormattedString(R.string.x_New, newCount));
                } else {
                    updatesText.setVisibility(View.GONE);
                }

            } else {
                actionItemsCard.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Builds the snackbar once: the default content at child index 0 is hidden, the background and
     * padding are cleared and a custom layout is inserted in its place; later calls only show it
     * and toggle the spinner.
     */
    private void showNetworkStatus(boolean loading) {
        if (networkErrorSnackbar == null) {
            // LENGTH_INDEFINITE keeps the banner up until dismissNetworkError runs.
            networkErrorSnackbar = Snackbar.make(mRootView, "", Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) networkErrorSnackbar.getView();
            layout.getChildAt(0).setVisibility(View.GONE);
            layout.setBackground(null);
            View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.item_dashboard_network_error, null);
            networkProgressBar = view.findViewById(R.id.progressBar);
            layout.setPadding(0,0,0,0);
            layout.addView(view, 0);

        }
        // The isShown check keeps repeated status updates from showing the same snackbar again.
        if (!networkErrorSnackbar.isShown()) {
            networkErrorSnackbar.show();
        }
        if (networkProgressBar != null) {
            networkProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    private void dismissNetworkError() {
        if (networkErrorSnackbar != null) {
            networkErrorSnackbar.dismiss();
        }
    }

    /**
     * Builds a single-choice dialog from the names of ongoingMeets; with no meets it does nothing.
     */
    private void showMeetPicker() {
        if ( ongoingMeets == null || ongoingMeets.isEmpty() ) {
            return;
        }
        String[] items = new String[ongoingMeets.size()];
        for ( int i = 0; i < ongoingMeets.size(); i++ ) {
            UserBinder meet = ongoingMeets.get(i);
            items[i] = meet.getName();
        }

        selectedMeetIndex = 0; // reset to default
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setTitle(getString(R.string.Select_Meeting));
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedMeetIndex = which;
            }
        });
        // Join takes the row held in selectedMeetIndex; when the host app registered a join
        // listener through MeetSdk, the meet is handed to it instead of joining here.
        builder.setPositiveButton(getString(R.string.Join), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                joinDialog.dismiss();

                UserBinder meet = ongoingMeets.get(selectedMeetIndex);

                ActionListener<Meet> listener = MeetSdk.getClient().getOnJoinMeetListener();
                if (listener != null) {
                    Log.i(TAG, "Click join button: notify callback");
                    listener.onAction(null, new MeetImpl(meet));
                } else {
                    joinMeet(meet);
                    selectedMeetIndex = 0;
                }
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                joinDialog.dismiss();
            }
        });

        // Closes any picker still open so that at most one is shown and joinDialog always refers
        // to the visible one.
        if (joinDialog != null && joinDialog.isShowing()) {
            joinDialog.dismiss();
        }
        joinDialog = builder.create();
        joinDialog.show();
    }

    /**
     * Built once like the network snackbar; the try-again text is wired to onClick, which asks the
     * presenter to refresh.
     */
    private void showProcessSnackbar() {
        if (processSnackbar == null) {
            processSnackbar = Snackbar.make(mRootView, "", Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) processSnackbar.getView();
            layout.getChildAt(0).setVisibility(View.GONE);
            layout.setBackground(null);
            View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.item_dashboard_transaction_process, null);
            layout.setPadding(0,0,0,0);
            layout.addView(view, 0);
            errorIcon = view.findViewById(R.id.iv_error);
            tryAgainText = view.findViewById(R.id.tv_try_again);
            tryAgainText.setOnClickListener(this);
            processInfoText = view.findViewById(R.id.tv_process_info);
            processProgressView = view.findViewById(R.id.progressLineView);
        }

        if (!processSnackbar.isShown()) {
            processSnackbar.show();
        }
    }

    /**
     * Only updates the subtitle while the intro card is visible; an empty list hides the card.
     */
    private void showNewTeamMembers(List<RelationItem> items) {
        if ( introCard.getVisibility() != View.VISIBLE ) {
            return;
        }

        if ( items.isEmpty() ) {
            // no items
            introCard.setVisibility(View.GONE);
            return;
        }

        // One or two members are named individually; for more, the first is named and the rest
        // counted from the whole org member list, e.g. 5 new members in an org of 12 gives the
        // first name and 11 others.
        int count = items.size();
        String firstName = ShareUtils.getDisplayName(items.get(0).getRelation());
        String message;
        if (count == 1) {
            // one
            message = getResources().getString(R.string.x_has_been_added_to_your_team, firstName);

        } else if (count == 2) {
            // two
            String secondName = ShareUtils.getDisplayName(items.get(1).getRelation());
            message = getResources().getString(R.string.x_and_x_have_been_added_to_your_team, firstName, secondName);

        } else {
            // more
            int total = SessionManager.getInstance().getContactManager().getOrgMembers().size();
            message = getResources().getString(R.string.x_and_n_others_have_been_added_to_your_team, firstName, total - 1);
        }
        introSubtitle.setText(message);
    }

    /**
     * Places the feed and quick link cards: with both present they go right after the QR code card
     * (or the upcoming meet layout when there is no QR code), feed first; with only one present it
     * goes right after the inbox or welcome layout; with neither present nothing is moved.
     */
    private void updateFeedLayouts() {
        boolean hasQuickLinks = (quickLinkLayout != null) && quickLinkLayout.hasData();
        boolean hasNotifications = (yourFeedLayout != null) && yourFeedLayout.hasData();

        // remove all existed feed views
        if ( hasQuickLinks && hasNotifications) {
            // two views
            itemContainer.removeView(yourFeedLayout);
            itemContainer.removeView(quickLinkLayout);

            // add views by order
            int pos = itemContainer.getChildCount() - 1;
            View target = hasQrCode ? qrCodeLayout : upcomingMeetLayout;
            while (pos >= 0) {
                View child = itemContainer.getChildAt(pos);
                if ( child.equals(target) ) {
                    break;
                } else {
                    pos--;
                }
            }

            if ( pos >= -1 ) {
                // will add to parent
                itemContainer.addView(yourFeedLayout, pos + 1);
                itemContainer.addView(quickLinkLayout, pos + 2);
            }

        } else if ( hasQuickLinks ) {
            // only quick links
            int pos = findInboxIndex();
            itemContainer.addView(quickLinkLayout, pos + 1);

        } else if ( hasNotifications ) {
            // only notifications
            int pos = findInboxIndex();
            itemContainer.addView(yourFeedLayout, pos + 1);
        }
    }

    /**
     * Moves srLayout out of its getting-started holder into itemContainer, right after the first
     * anchor that applies: the ACD card, then quick links alone, then feeds alone, then the inbox.
     * When both feed types are present and no ACD or inbox card is visible, pos stays -1 and the
     * SR card is not moved.
     */
    private void updateSrPosition() {
        boolean hasQuickLinks = (quickLinkLayout != null) && quickLinkLayout.hasData();
        boolean hasNotifications = (yourFeedLayout != null) && yourFeedLayout.hasData();
        boolean hasAcd = acdLayout != null && acdLayout.getVisibility() == View.VISIBLE;
        boolean hasWelcome = inboxLayout != null && inboxLayout.getVisibility() == View.VISIBLE;

        // Applies only while the SR holder is visible and still holds the card, i.e. in
        // getting-started mode.
        if ( srContainer.getVisibility() == View.VISIBLE && srContainer.getChildCount() > 0 ) {
            // SR is present
            if ( hasQuickLinks || hasNotifications || hasAcd ) {
                int pos = -1;

                // place after the ACD card
                if ( hasAcd ) {
                    pos = 0;
                    while ( pos <= itemContainer.getChildCount() - 1 ) {
                        View child = itemContainer.getChildAt(pos);
                        if ( child.equals(acdLayout) ) {
                            break;

                        } else {
                            pos++;
                        }
                    }

                } else if (hasQuickLinks && !hasNotifications) {
                    // only quick links
                    pos = 0;
                    while ( pos <= itemContainer.getChildCount() - 1 ) {
                        View child = itemContainer.getChildAt(pos);
                        if ( child.equals(quickLinkLayout) ) {
                            break;

                        } else {
                            pos++;
                        }
                    }

                } else if ( !hasQuickLinks && hasNotifications ) {
                    // only notifications
                    pos = 0;
                    while ( pos <= itemContainer.getChildCount() - 1 ) {
                        View child = itemContainer.getChildAt(pos);
                        if ( child.equals(yourFeedLayout) ) {
                            break;

                        } else {
                            pos++;
                        }
                    }

                } else if ( hasWelcome ) {
                    // no quick links and notifications
                    pos = 0;
                    while ( pos <= itemContainer.getChildCount() - 1 ) {
                        View child = itemContainer.getChildAt(pos);
                        if ( child.equals(inboxLayout) ) {
                            break;

                        } else {
                            pos++;
                        }
                    }
                }


                // srLayout must leave its holder before it can be added to itemContainer, since a
                // view may have only one parent.
                if ( pos >= 0 ) {
                    // move SR card
                    srContainer.removeView(srLayout);
                    itemContainer.addView(srLayout, pos + 1);
                }
            }
        }
    }

    /**
     * Removes both feed cards first so the returned index is measured without them. The anchor is
     * the inbox when it is visible and the welcome team layout otherwise; if neither is found, the
     * returned index equals the child count.
     */
    private int findInboxIndex() {
        itemContainer.removeView(yourFeedLayout);
        itemContainer.removeView(quickLinkLayout);

        int pos = 0;
        View target = inboxLayout.getVisibility() == View.VISIBLE ? inboxLayout : welcomeTeamLayout;
        while (pos < itemContainer.getChildCount()) {
            View child = itemContainer.getChildAt(pos);
            if ( child.equals(target) ) {
                break;

            } else {
                pos++;
            }
        }
        return pos;
    }

    private boolean shouldShowWelcome() {
        Bundle args = getArguments();
        return (args != null) && args.getBoolean(ARG_SHOW_WELCOME, false);
    }

    /**
     * Each cycle scales the call background from 1 to 1.55 while fading it out over 1500 ms; the
     * end listener starts the set again with a 250 ms delay, which gives a repeating pulse.
     */
    private void startPulseAnimation() {
        if (callPulseAnimator == null) {
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(callBackground, "scaleX", 1f, 1.55f);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(callBackground, "scaleY", 1f, 1.55f);
            ObjectAnimator animator3 = ObjectAnimator.ofFloat(callBackground, "alpha", 1f, 0);

            callPulseAnimator = new AnimatorSet();
            callPulseAnimator.play(animator1).with(animator2).with(animator3);

            callPulseAnimator.setDuration(1500);
        }

        // Clears the listener of the previous run so listeners do not pile up and restart the set
        // more than once per cycle.
        callPulseAnimator.removeAllListeners();
        callPulseAnimator.start();
        callPulseAnimator.addListener(new AnimatorListenerAdapter() {
            // Per-run flag: cancel() on an AnimatorSet reports onAnimationCancel before
            // onAnimationEnd, so this flag stops the end handler from restarting a cancelled
            // pulse.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (canceled) {
                    return;
                }
                callPulseAnimator.setStartDelay(250);
                callPulseAnimator.start();
            }

            @Override
            public void onAnimationPause(Animator animation) {
                super.onAnimationPause(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
            }

            @Override
            public void onAnimationResume(Animator animation) {
                super.onAnimationResume(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
    }

    /**
     * Stops the pulse; the cancel flag in the active listener keeps it from restarting.
     */
    private void cancelPulseAnimation() {
        if (callPulseAnimator != null) {
            callPulseAnimator.cancel();
        }
    }

    /**
     * Refuses to open a call while the device is in a phone call, since the microphone is not
     * available; otherwise the presenter opens the meet.
     */
    private void startCall(UserBinder meet) {
        if (CommonHelper.isPhoneCallActive(AppResources.getAppContext())) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.showAlert(AppResources.getAppContext(),
                    AppResources.getString(R.string.Unable_to_access_microphone), null);
        } else {
            presenter.onItemOpened(meet);
        }
    }

    /**
     * With a meet already live, returns to it if it belongs to the same binder and otherwise shows
     * the unable dialog. With no live meet, an existing meet is reused first, UC meets go through
     * startCall and other meets go to the presenter.
     */
    private void joinMeet(UserBinder meet) {
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.isMeetOfBinder(meet.getMeetSessionKey())) {
                FloatingMeetManager.getInstance().switchToFullScreen();
            } else {
                RecurringMeetUtils.showUnableMeetDialog(true);
            }
        } else {
            if (BinderHelper.switchToExistingMeet(meet, getHostActivity())) {
                return;
            }
            // UC only
            if (meet.isUCMeet()) {
                startCall(meet);
            } else {
                if (presenter != null) {
                    presenter.onItemDeleted(meet);
                }
            }
        }
    }

    /**
     * Only flags that are true are written, which relies on absent boolean arguments reading as
     * false.
     */
    public static DashboardFragment newInstance(boolean showIntroCard, boolean showWelcome) {
        DashboardFragment f = new DashboardFragment();
        Bundle args = new Bundle();
        if ( showIntroCard ) {
            args.putBoolean(ARG_SHOW_INTRO_CARD, true);
        }

        if ( showWelcome ) {
            args.putBoolean(ARG_SHOW_WELCOME, true);
        }

        f.setArguments(args);
        return f;
    }


    /**
     * After new quick link data arrives the container is reordered, since hasData may have
     * changed.
     */
    @Override
    public void showQuickLinks(List<QuickLinkData> quickLinkList) {
        if ( quickLinkLayout != null ) {
            quickLinkLayout.setQuickLinksData(quickLinkList);
            updateFeedLayouts();
        }
    }

    @Override
    public void showRecentBinders(List<ContactEntity> recentBinderList) {
        if ( acdLayout != null ) {
            acdLayout.setACDData(recentBinderList);
        }
    }

    @Override
    public void showRecentMeets(List<UserBinder> recentMeetList) {
        if ( srLayout != null ) {
            srLayout.setSRBinders(recentMeetList);
        }
    }

    @Override
    public void showNotifications(List<FeedItem> notificationList) {
        if ( yourFeedLayout != null ) {
            yourFeedLayout.setFeedItems(notificationList);
            updateFeedLayouts();
        }
    }

    @Override
    public void updateQuickLinks(List<QuickLinkData> quickLinksList) {
        if ( quickLinkLayout != null ) {
            quickLinkLayout.updateQuickLinks(quickLinksList);
            updateFeedLayouts();
        }
    }

    /**
     * Appending does not change whether quick links have data, so the layout order is not
     * recomputed here.
     */
    @Override
    public void appendQuickLinks(List<QuickLinkData> quickLinksList) {
        if ( quickLinkLayout != null ) {
            quickLinkLayout.appendQuickLinks(quickLinksList);
        }
    }

    @Override
    public void appendFeeds(List<GeneralFeedData> feedList) {
        if ( yourFeedLayout != null ) {
            yourFeedLayout.setGeneralFeedsData(feedList);
            updateFeedLayouts();
        }
    }

    @Override
    public void showFeeds(List<GeneralFeedData> feedList) {
        if ( yourFeedLayout != null ) {
            yourFeedLayout.addGeneralFeeds(feedList);
            updateFeedLayouts();
        }
    }


    /**
     * The MORE_LINK sentinel is matched by reference and opens the full list; any other link is
     * passed to the add-file listener registered on the client, if any.
     */
    @Override
    public void onQuickLinkClick(QuickLinkData linkData) {
        if (linkData == QuickLinkAdapter.MORE_LINK) {
            Log.d(TAG, "onItemClick: click more");
            UiUtils.showFragment(getContext(), ActivityRegistry.getActivityClass(8), MoreLinksFragment.class.getName(),
                    null, MoreLinksFragment.TAG);

        } else {
            Log.d(TAG, "onItemClick: click item -> {}", linkData);
            MepClientInternal.AddFileListener listener = MepClientInternal.getAddFileListener();
            if (listener != null) {
                listener.onClick(null, null, linkData, null);
            }

        }
    }

    @Override
    public void onMeetClick(UserBinder meet) {
        RecurringMeetUtils.startMeetFromCalendar(getHostActivity(), this, meet);
    }

    /**
     * Three adapter calls share one list: this one adds, showActionItems adds only meets not
     * already present, showUpcomingMeets replaces the list and showProjects removes items.
     */
    @Override
    public void showTodoList(List<UserBinder> todoList) {
        meetsAdapter.addMeetings(todoList);
    }

    @Override
    public void showActionItems(List<UserBinder> actionItemList) {
        meetsAdapter.addUniqueMeetings(actionItemList);
    }

    @Override
    public void showUpcomingMeets(List<UserBinder> meetList) {
        meetsAdapter.setMeetings(meetList);
    }

    /**
     * The error text is not used; an empty bundle is passed to the meet screen.
     */
    @Override
    public void showError(String error) {
        Bundle bundle = new Bundle();
        ActivityRegistry.openMeet(getContext(), bundle);
    }

    @Override
    public void showLoading() {
        ProgressHelper.show(getHostActivity(), AppResources.getString(R.string.Connecting), false);
    }

    /**
     * Refreshes the user name and reloads the action items; the list arrives through
     * actionItemsObserver.
     */
    @Override
    public void showEmptyState() {
        userNameText.setText(ShareUtils.getDisplayName(MyProfileInteractorImpl.getInstance().getCurrentUser()));

        actionItemViewModel.reload(null);
    }

    @Override
    public void dismissDialog() {
        ProgressHelper.show(getHostActivity(), AppResources.getString(R.string.Starting), false);
    }

    /**
     * The argument is treated as a connection state from ConnectionMonitor: connected dismisses
     * the network snackbar, disconnected shows it without a spinner and the value 3 shows it with
     * the spinner; any other value is ignored, as is every call when the SDK hides network status.
     */
    @Override
    public void showUnreadCount(int count) {
        if (!MeetSdk.shouldShowNetworkStatus()) {
            return;
        }

        switch (count){
            case ConnectionMonitor.CONNECTED:
                dismissNetworkError();
                break;
            case ConnectionMonitor.DISCONNECTED:
                showNetworkStatus(false);
                break;
            case 3:
                showNetworkStatus(true);
                break;
        }
    }

    @Override
    public void showNoNetwork() {
        UiUtils.showNetworkError(getContext());
    }

    /**
     * Shows or hides the ongoing meet banner. visible is read before any change, so the grow or
     * shrink animation runs only when the banner actually appears or disappears.
     */
    @Override
    public void showRecentProjects(List<UserBinder> meetingList) {
        boolean visible = meetLayout.isShown();
        ongoingMeets = meetingList;

        int count = meetingList.size();

        // One meet shows its name with a tap-to-join hint; several show a plural count with a
        // tap-to-view hint, matching onClick, which joins directly or opens the picker.
        if (count > 0 ) {
            if (count == 1) {
                UserBinder meet = meetingList.get(0);
                meetCountText.setText(meet.getName());
                meetInfoText.setText(getString(R.string.Tap_To_Join));
            } else {
                meetCountText.setText(getResources().getQuantityString(R.plurals.Meeting_Started, count, count));
                meetInfoText.setText(getString(R.string.Tap_To_View));
            }

            // Scrolls to the top so a newly started meet banner is in view.
            scrollView.scrollTo(0, 0);
            startPulseAnimation();
            meetLayout.setVisibility(View.VISIBLE);

            if (!visible) {
                // show
                ObjectAnimator animator1 = ObjectAnimator.ofFloat(meetLayout, "scaleX", 0f, 1.05f, 1f);
                // grow the height
                float maxHeight = UiUtils.dpToPx(getHostActivity(), 88);
                ValueAnimator animator2 = ValueAnimator.ofInt(0, (int)(maxHeight * 1.05), (int)maxHeight);
                animator2.setDuration(500);
                animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (int) animation.getAnimatedValue();
                        // Writing the height into the layout params and requesting layout on each
                        // frame makes the cards below move along with the growing banner.
                        meetLayout.getLayoutParams().height = value;
                        meetLayout.requestLayout();
                    }
                });

                AnimatorSet set = new AnimatorSet();
                set.play(animator1).with(animator2);
                set.setDuration(550);
                set.start();
            }

        } else {
            cancelPulseAnimation();

            if ( visible ) {
                // hide
                ObjectAnimator animator1 = ObjectAnimator.ofFloat(meetLayout, "scaleX", 1f, 0f);
                ObjectAnimator animator2 = ObjectAnimator.ofFloat(meetLayout, "scaleY", 1f, 0f);

                AnimatorSet set = new AnimatorSet();
                set.play(animator1).with(animator2);
                set.setDuration(550);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Scales are restored after hiding so the next grow animation starts from
                        // a banner at normal size.
                        super.onAnimationEnd(animation);
                        meetLayout.setVisibility(View.GONE);
                        meetLayout.setScaleX(1);
                        meetLayout.setScaleY(1);
                    }
                });
                set.start();
            } else {
                meetLayout.setVisibility(View.GONE);
            }
        }

        // When the picker is open, it is rebuilt from the new ongoingMeets so that the index
        // chosen on Join points into the current list, or closed when no meets remain.
        if (joinDialog != null && joinDialog.isShowing()) {
            if (ongoingMeets.isEmpty()) {
                joinDialog.dismiss();
            } else {
                showMeetPicker();
            }
        }
    }

    @Override
    public void showDashboardData(DashboardData dashboardData) {
        // A null payload or null recentItems leaves the action item area untouched; only an empty
        // list hides it.
        if ( dashboardData != null && dashboardData.recentItems != null ) {
            if ( dashboardData.recentItems.size() > 0 ) {
                actionItemsTitle.setVisibility(View.VISIBLE);
                actionItemsContainer.setVisibility(View.VISIBLE);

                // show recent items
                View transactionView = LayoutInflater.from(getHostActivity()).inflate(R.layout.layout_dashboard_action_item_transaction, null);
                actionItemsContainer.removeAllViews();
                actionItemsContainer.addView(transactionView);

                ImageView icon = transactionView.findViewById(R.id.iv_action_item);
                TextView count1Text = transactionView.findViewById(R.id.tv_count_1);
                TextView count2Text = transactionView.findViewById(R.id.tv_count_2);
                TextView item1Text = transactionView.findViewById(R.id.tv_item_1);
                TextView item2Text = transactionView.findViewById(R.id.tv_item_2);
                TextView info1Text = transactionView.findViewById(R.id.tv_info_1);
                TextView info2Text = transactionView.findViewById(R.id.tv_info_2);


                ExUnreadBadgeTextView count3Text = transactionView.findViewById(R.id.tv_unread_count_1);
                ExUnreadBadgeTextView count4Text = transactionView.findViewById(R.id.tv_unread_count_2);
                TextView count5Text = transactionView.findViewById(R.id.tv_new_1);
                TextView count6Text = transactionView.findViewById(R.id.tv_new_2);

                Drawable iconBackground = icon.getBackground();

                // A LightingColorFilter multiplies RGB by the multiplier (all zero here) and adds
                // the second color, so the icon background becomes the branding color; alpha 0x21
                // (33 of 255) then makes it a faint tint.
                int color = 0x33000000;
                ColorFilter filter2 = new LightingColorFilter(color, BrandingManager.getInstance().getBrandingColor());
                iconBackground.setColorFilter(filter2);
                iconBackground.setAlpha(0x21);

                int todoCount = dashboardData.todoCount;
                if ( todoCount > 0 ) {
                    count5Text.setText(getString(R.string.New, todoCount));
                    count5Text.setVisibility(View.VISIBLE);
                } else {
                    count5Text.setVisibility(View.INVISIBLE);
                }

                int actionCount = dashboardData.actionCount;
                if ( actionCount > 0 ) {
                    count6Text.setText(getString(R.string.New, actionCount));
                    count6Text.setVisibility(View.VISIBLE);
                } else {
                    count6Text.setVisibility(View.INVISIBLE);
                }

                count3Text.setUnreadCount(dashboardData.binderCount);
                count4Text.setUnreadCount(dashboardData.meetCount);

                count1Text.setText(String.valueOf(dashboardData.pendingItems.size()));
                count2Text.setText(String.valueOf(dashboardData.overdueItems.size()));

                // Singular or plural label by exact count; 0 uses the plural form.
                if(dashboardData.pendingItems.size() == 1){
                    item1Text.setText(getString(R.string.Transaction));
                } else {
                    item1Text.setText(getString(R.string.Transactions));
                }

                if(dashboardData.overdueItems.size() == 1){
                    item2Text.setText(getString(R.string.Transaction));
                } else {
                    item2Text.setText(getString(R.string.Transactions));
                }

                // Counts above zero use strong colors; a zero count dims the count, label and info
                // text to light greys.
                if ( dashboardData.pendingItems.size() > 0 ) {
                    count1Text.setTextColor(BrandingManager.getInstance().getBrandingColor());
                    item1Text.setTextColor(getResources().getColor(R.color.mxGrey90));
                    info1Text.setTextColor(getResources().getColor(R.color.mxGrey60));
                } else {
                    // dimmed
                    count1Text.setTextColor(getResources().getColor(R.color.mxGrey20));
                    item1Text.setTextColor(getResources().getColor(R.color.mxGrey40));
                    info1Text.setTextColor(getResources().getColor(R.color.mxGrey40));
                }

                if ( dashboardData.overdueItems.size() > 0 ) {
                    count2Text.setTextColor(getResources().getColor(R.color.mxGrey60));
                    item2Text.setTextColor(getResources().getColor(R.color.mxGrey90));
                    info2Text.setTextColor(getResources().getColor(R.color.mxGrey60));

                } else {
                    // dimmed
                    count2Text.setTextColor(getResources().getColor(R.color.mxGrey20));
                    item2Text.setTextColor(getResources().getColor(R.color.mxGrey40));
                    info2Text.setTextColor(getResources().getColor(R.color.mxGrey40));
                }

            } else {
                actionItemsTitle.setVisibility(View.GONE);
                actionItemsContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showBinders(List<ContactEntity> acdItems) {
        acdLayout.addACDData(acdItems);
    }

    @Override
    public void showSearchBinders(List<ContactEntity> acdItems) {
        acdLayout.removeACDData(acdItems);
    }

    /**
     * A null member is logged and skipped; otherwise the member is wrapped as the call peer passed
     * to the launched screen.
     */
    @Override
    public void showUserProfile(Member call) {
        if (call == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserImpl(call));
        ActivityRegistry.launch(getContext(), null, args);
    }

    /**
     * Inbox content can change the anchor that findInboxIndex finds, so the feed cards are placed
     * again.
     */
    @Override
    public void showMeetings(List<UserBinder> meetings) {
        inboxLayout.setInboxBinders(meetings);
        updateFeedLayouts();
    }

    @Override
    public void showTasks(List<FeedItem> tasks) {
        if ( quickLinkLayout != null ) {
            quickLinkLayout.setFeedItems(tasks);
            updateFeedLayouts();
        }
    }

    /**
     * The SR card is visible only when the flag is true and the organization has service requests
     * enabled.
     */
    @Override
    public void setRefreshing(boolean flag) {

        if (srLayout != null) {
            boolean isConnected = SessionManager.getInstance().getGroupManager().getOrganization().isServiceRequestEnabled();
            srLayout.setVisibility((isConnected && flag) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showMeetingsUpdate(Collection<UserBinder> meetings) {
        if ( quickLinkLayout != null ) {
            quickLinkLayout.updateBinders(meetings);
            updateFeedLayouts();
        }
    }

    @Override
    public void showAddedMeetings(Collection<UserBinder> addedMeetings) {
        if ( yourFeedLayout != null ) {
            yourFeedLayout.updateBinders(addedMeetings);
            updateFeedLayouts();
        }
    }

    @Override
    public void showUpdatedMeetings(Collection<UserBinder> updatedMeetings) {
        if ( srLayout != null ) {
            srLayout.updateBinders(updatedMeetings);
        }
    }

    @Override
    public void showRemovedMeetings(Collection<UserBinder> deletedMeetings) {
        if ( srLayout != null ) {
            srLayout.removeBinders(deletedMeetings);
        }
    }

    @Override
    public void showProjects(List<UserBinder> todoList) {
        meetsAdapter.removeMeetings(todoList);
    }

    @Override
    public void showFeedUpdates(List<GeneralFeedData> feedList) {
        if ( yourFeedLayout != null ) {
            yourFeedLayout.updateGeneralFeeds(feedList);
        }
    }

    /**
     * Besides hiding the progress dialog, the team list is rebound.
     */
    @Override
    public void hideProgress() {
        ProgressHelper.hide();
        teamAdapter.notifyDataSetChanged();
    }

    /**
     * Only while total is above zero and not all items completed is the snackbar shown. E.g. 10
     * total, 4 completed, 2 failed gives 6 of 10 done and progress 0.6; 7 completed and 3 failed
     * ends with an error line and a dismissal 5000 ms later through handler.
     */
    @Override
    public void showCounts(int total, int completed, int failed) {
        Log.d(TAG, "updateProcessView " + total + " - " + completed + " - " + failed);

        if (total > 0) {
            if (total == completed) {
                dismissProcessSnackbar();
            } else {
                Log.d(TAG, "updateProcessView VISIBLE");
                showProcessSnackbar();
                int newCount = failed + completed;
                if (newCount < total) {
                    errorIcon.setVisibility(View.GONE);
                    tryAgainText.setVisibility(View.GONE);
                    processInfoText.setText(R.string.Processing_transactions);
                    processProgressView.setProgress((float)newCount/total);
                } else {
                    if (completed == total) {
                        dismissProcessSnackbar();
                    } else if (failed > 0) {
                        Log.d(TAG, "updateProcessView Error VISIBLE");
                        errorIcon.setVisibility(View.VISIBLE);
                        tryAgainText.setVisibility(View.VISIBLE);
                        processInfoText.setText(getString(R.string.Failed_processing_out_of, failed, total));
                        processProgressView.setProgress(0f);
                        // The delayed message goes to handler, which closes the snackbar; tapping
                        // try again removes it so the refreshed state is not closed early.
                        handler.sendEmptyMessageDelayed(0, 5000);
                    }
                }
            }
        } else {
            dismissProcessSnackbar();
        }
    }

    private void dismissProcessSnackbar() {
        if (processSnackbar != null) {
            processSnackbar.dismiss();
        }
    }

    @Override
    public void showContacts(List<ContactEntity> acdItems) {
        acdLayout.updateACDData(acdItems);
    }

    /**
     * A non-empty list shows the projects section; count is the number of projects not in the list
     * and drives the more row, which is hidden at 0.
     */
    @Override
    public void showMeetingsPage(List<UserBinder> todoList, int count, int unreadCount) {
        if (todoList != null && !todoList.isEmpty() ) {

            projectsRecyclerView.setVisibility(View.VISIBLE);
            yourProjectText.setVisibility(View.VISIBLE);
            projectsAdapter.setProjects(todoList);

            // bottom
            projectMoreLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            projectMoreCountText.setText(getResources().getQuantityString(R.plurals.x_more_group_conversations, count, count));
            projectUnreadBadge.setUnreadCount(unreadCount);

        } else {
            // hide if no data
            projectMoreLayout.setVisibility(View.GONE);
            projectsRecyclerView.setVisibility(View.GONE);
            yourProjectText.setVisibility(View.GONE);
        }
    }

    /**
     * With team members the team section and optionally the intro card are shown and the SR card
     * is moved into the main list; with none the team section is hidden and the SR card is put
     * back in its holder with getting-started tips.
     */
    @Override
    public void showCalendarEvents(List<RelationItem> eventList, int count, int unreadCount) {
        boolean isGettingStartedCard = shouldShowWelcome();

        if (eventList != null && !eventList.isEmpty() ) {
            srLayout.setShowGetStartTips(false);
            teamRecyclerView.setVisibility(View.VISIBLE);
            // In welcome mode the section title is hidden, and the spacer follows the title's
            // visibility.
            yourTeamText.setVisibility(isGettingStartedCard ? View.GONE : View.VISIBLE);
            guideline.setVisibility(View.VISIBLE);
            spaceView.setVisibility(yourTeamText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            if ( introCard.getVisibility() == View.GONE && shouldShowIntroCard() ) {
                introCard.setVisibility(View.VISIBLE);
            }

            // intro card
            if ( introCard.getVisibility() == View.VISIBLE ) {
                showNewTeamMembers(eventList);
            }

            // The SR card is placed before the adapter rebind, while the anchors found by
            // updateSrPosition are current.
            updateSrPosition();
            teamAdapter.setMembers(eventList);

            // bottom
            relationMoreLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            relationMoreCountText.setText(getResources().getQuantityString(R.plurals.x_Team_Members, count, count));
            relationUnreadBadge.setUnreadCount(unreadCount);

        } else {
            // hide if no data
            relationMoreLayout.setVisibility(View.GONE);
            teamRecyclerView.setVisibility(View.GONE);
            yourTeamText.setVisibility(View.GONE);
            guideline.setVisibility(View.VISIBLE);
            introCard.setVisibility(View.GONE);
            spaceView.setVisibility(isGettingStartedCard ? View.VISIBLE : View.GONE);

            // show SR card in getting started mode
            if ( srContainer != null ) {
                srContainer.setVisibility(View.VISIBLE);
                srLayout.setShowGetStartTips(true);
                // Removing from itemContainer first lets the card be added to the holder; the
                // child-count check keeps it from being added twice.
                itemContainer.removeView(srLayout);
                if ( srContainer.getChildCount() == 0 ) {
                    srContainer.addView(srLayout);
                }
            }
        }
    }

    /**
     * MORE_FEED is matched by reference and opens the subscription list; any other item opens its
     * detail screen.
     */
    @Override
    public void openFeed(GeneralFeedData feedData) {
        if ( feedData == GeneralFeedAdapter.MORE_FEED ) {
            // open subscription list
            startActivity(SubscriptionsActivity.createIntent(getContext()));

        } else {
            startActivity(GeneralFeedDetailActivity.createIntent(getContext(), feedData));
        }
    }

    /**
     * A null binder is ignored; otherwise the meet host is passed as the call peer.
     */
    @Override
    public void showProject(UserBinder binder) {
        if ( binder != null ) {
            Bundle args = new Bundle();
            args.putParcelable("call_peer_user", new UserImpl(binder.getMeetHost()));
            ActivityRegistry.launch(getContext(), new MeetImpl(binder), args);
        }

    }

    /**
     * A QR code is shown only when determine is true and a bitmap is given; either way the feed
     * cards are placed again because their anchor depends on hasQrCode.
     */
    @Override
    public void showAvatar(Bitmap avatar, boolean determine) {
        if ( determine && avatar != null ) {
            qrCodeImage.setImageBitmap(avatar);
            qrCodeLayout.setVisibility(View.VISIBLE);

            hasQrCode = true;

        } else {
            qrCodeLayout.setVisibility(View.GONE);

            hasQrCode = false;
        }

        updateFeedLayouts();
    }


    /********************************************************************************/

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int brandingColor = BrandingManager.getInstance().getBrandingColor();
        ColorFilter brandingFilter = BrandingManager.getInstance().getBrandingColorFilter();
        AnnotationWidget.brandingColor = brandingColor;
        b.a.a.k.a0 = brandingColor;
        b.a.a.e0.e0 = brandingColor;
        ActionLayer.colorFilter = brandingFilter;
    }

    /**
     * Restores the intro card flag, then builds the presenter and the adapters here rather than in
     * onViewCreated, so they belong to the fragment instance and survive a recreated view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        if ( savedInstanceState != null ) {
            introCardGotIt = savedInstanceState.getBoolean(KEY_INTRO_CARD_GOTIT);
        }

        presenter = new DashboardPresenter2();
        presenter.initialize(null);

        teamAdapter = new TeamMemberAdapter(getHostActivity(),
                new TeamMemberAdapter.TeamMemberListener() {
                    @Override
                    public void onCallClick(UserBinder group, UserRelation relation) {
                        startAudioCall(group, relation);
                    }

                    @Override
                    public void onItemClick(UserRelation relation) {
                        Intent intent = OpenChat.ChatActivity.getStartIntentForRelation(getHostActivity(), relation);
                        startActivity(intent);
                    }
                }, TeamMemberAdapter.DisplayMode.Card);

        projectsAdapter = new ProjectsAdapter(getHostActivity());
        meetsAdapter = new UpcomingMeetsAdapter(getHostActivity(), this);

        // Probing the drawable decides hasDashboardHeader; a missing resource throws
        // NotFoundException, which is the signal that no header image exists.
        if (!CommonHelper.isTablet(getHostActivity())) {
            try {
                getResources().getDrawable(R.drawable.dashboard_header);
                hasDashboardHeader = true;
            } catch (Resources.NotFoundException nex) {
                hasDashboardHeader = false;
            }
        }

        // Scoped to the host activity, so each fragment of that activity asking for this class
        // gets the same instance and the same action item data.
        actionItemViewModel = ViewModelProviders.of(getHostActivity()).get(ActionItemViewModel.class);
    }

    /**
     * Outside DashboardActivity the inflater is wrapped with the SDK theme so theme attributes
     * used by the layout resolve inside a host app with a different theme.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getHostActivity() instanceof DashboardActivity) {
            mRootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        } else {
            LayoutInflater tempInflater = inflater.cloneInContext(new ContextThemeWrapper(getHostActivity(), R.style.MXAppTheme));
            mRootView = tempInflater.inflate(R.layout.fragment_dashboard, container, false);
        }
        return mRootView;
    }

    /**
     * Undoes the registrations from onViewCreated; the state flags are reached through static
     * getters, so without this they would keep calling into a destroyed view.
     */
    @Override
    public void onDestroyView() {
        MepClientInternal.getOtherStateFlag().removeOnPropertyChangedCallback(propertyChangedCallback);
        MepClientInternal.getStateFlag().removeOnPropertyChangedCallback(propertyChangedCallback);

        actionItemViewModel.getActionItems().removeObserver(actionItemsObserver);

        super.onDestroyView();
    }

    /**
     * Handles a meet opened from the calendar: with no meet running, a join result follows the
     * joinMeet path and any other result is dismissed through the presenter; with a meet running
     * the unable dialog is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_DASHBOARD_MEET_PLAN:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // The extra key is used exactly as written.
                    boolean joinMeet = data.getBooleanExtra("join_meer_flag", false);
                    if (!LiveMeetManager.isMeetInProgress()) {
                        if (presenter != null) {
                            UserBinderVO planedMeet = Parcels.unwrap(bundle.getParcelable("arg_meet_from_calendar"));
                            if (planedMeet != null) {
                                if (joinMeet) {

                                    UserBinder meet = planedMeet.toUserBinder();

                                    if (BinderHelper.switchToExistingMeet(meet, getContext())) {
                                        // break leaves the switch once an existing meet was
                                        // reused, so no new call is started.
                                        break;
                                    }

                                    // UC only
                                    if (meet.isUCMeet()) {
                                        startCall(meet);
                                    } else {
                                        presenter.onItemDeleted(planedMeet.toUserBinder());
                                    }

                                } else {
                                    presenter.onItemDismissed(planedMeet.toUserBinder());
                                }
                            }
                        }
                    } else {
                        RecurringMeetUtils.showUnableMeetDialog(joinMeet);
                    }
                }
                break;
        }
    }

    /**
     * The presenter's load-more hook runs on each pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        if ( presenter != null ) {
            presenter.onLoadMore();
        }
    }


    /**
     * The greeting is refreshed on every resume, the presenter retries its load and pending
     * notifications are cleared.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");

        welcomeText.setText(MepCommonUtil.getGreeting());

        if ( presenter != null ) {
            presenter.onRetry();
        }

        NotificationManager2.getInstance().clearAll();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_INTRO_CARD_GOTIT, introCardGotIt);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.i(TAG, "onViewCreated");

        itemContainer = view.findViewById(R.id.dashboard_item_container);
        scrollView = view.findViewById(R.id.scrollView);

        welcomeTeamLayout = view.findViewById(R.id.dashboard_welcome_team_layout);

        welcomeText = view.findViewById(R.id.tv_welcome);
        welcomeText.setTextColor(BrandingManager.getInstance().getNewBrandingFgColor());
        boolean showWelcome = shouldShowWelcome();
        welcomeText.setVisibility(showWelcome ? View.VISIBLE : View.GONE);

        userNameText = view.findViewById(R.id.tv_user_name);
        userNameText.setTextColor(BrandingManager.getInstance().getNewBrandingFgColor());
        userNameText.setText(ShareUtils.getDisplayName(MyProfileInteractorImpl.getInstance().getCurrentUser()));

        headerLayout1 = view.findViewById(R.id.ll_dashboard_head1);
        headerLayout1.setVisibility(showWelcome ? View.VISIBLE : View.GONE);

        headerLayout2 = view.findViewById(R.id.v_dashboard_head2);
        // With a header image its height is tracked for heightListener; without one the header is
        // painted with the branding color.
        if ( hasDashboardHeader ) {
            headerLayout2.getViewTreeObserver().addOnGlobalLayoutListener(headerLayoutListener);
        } else {
            headerLayout2.setBackgroundColor(BrandingManager.getInstance().getNewBrandingColor());
        }
        headerLayout2.setVisibility(showWelcome ? View.VISIBLE : View.GONE);

        // MEET BUTTON
        meetLayout = view.findViewById(R.id.ex_meet_layout);
        meetLayout.setOnClickListener(this);
        meetCountText = view.findViewById(R.id.tv_meet_count);
        meetInfoText = view.findViewById(R.id.tv_meet_info);

        // ACTION ITEM BUTTON
        actionItemLayout = view.findViewById(R.id.ex_action_item_layout);
        actionItemLayout.setOnClickListener(this);
        acdLayout = view.findViewById(R.id.acd_layout);
        // The ACD card shows only when the organization enables it.
        boolean isACDOn = SessionManager.getInstance().getGroupManager().getOrganization().isAcdEnabled();
        acdLayout.setVisibility(isACDOn ? View.VISIBLE : View.GONE);
        acdLayout.setOnClickListener(this);

        // SR View
        srLayout = view.findViewById(R.id.sr_layout);

        // Inbox
        inboxLayout = view.findViewById(R.id.inbox_layout);

        teamRecyclerView = view.findViewById(R.id.recyclerView_team_members);
        teamRecyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        teamRecyclerView.setAdapter(teamAdapter);
        teamRecyclerView.setVisibility(View.GONE);

        // SR for Getting Started
        srContainer = view.findViewById(R.id.sr_container);
        // Hidden until showCalendarEvents finds no team members and switches to getting-started
        // mode.
        srContainer.setVisibility(View.GONE);

        // introduce card
        introCard = view.findViewById(R.id.dashboard_intro_card);
        introSubtitle = view.findViewById(R.id.dashboard_intro_card_subtitle);

        // The button hides the card and records the dismissal so it stays hidden after recreation.
        if ( shouldShowIntroCard() ) {
            introCard.setVisibility(View.VISIBLE);
            View gotButton = view.findViewById(R.id.dashboard_intro_card_got);
            gotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    introCard.setVisibility(View.GONE);
                    introCardGotIt = true;
                }
            });

        } else {
            introCard.setVisibility(View.GONE);
        }

        // your team
        relationMoreLayout = view.findViewById(R.id.layout_relation_more);
        relationMoreLayout.setOnClickListener(this);
        relationMoreLayout.setVisibility(View.GONE);
        relationMoreCountText = view.findViewById(R.id.tv_relation_more_count);
        relationUnreadBadge = view.findViewById(R.id.tv_relation_unread_count);

        projectsRecyclerView = view.findViewById(R.id.recyclerView_projects);
        projectsRecyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        projectsRecyclerView.setAdapter(projectsAdapter);

        projectMoreLayout = view.findViewById(R.id.layout_project_more);
        projectMoreLayout.setOnClickListener(this);
        projectMoreCountText = view.findViewById(R.id.tv_project_more_count);
        projectUnreadBadge = view.findViewById(R.id.tv_project_unread_count);
        yourProjectText = view.findViewById(R.id.tv_your_project);

        upcomingMeetLayout = view.findViewById(R.id.layout_upcoming_meet);
        emptyMeetsView = view.findViewById(R.id.empty_view_for_meets);
        meetsRecyclerView = view.findViewById(R.id.recyclerView_meets);
        meetsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        meetsRecyclerView.setAdapter(meetsAdapter);
        meetsRecyclerView.setEmptyView(emptyMeetsView);

        upcomingMeetText = view.findViewById(R.id.tv_upcoming_meet);

        callIcon = view.findViewById(R.id.iv_call);
        callBackground = view.findViewById(R.id.iv_call_bg);
        actionItemsContainer = view.findViewById(R.id.layout_action_items);
        actionItemsContainer.setOnClickListener(this);
        actionItemsTitle = view.findViewById(R.id.tv_action_items);

        // initially hide all
        projectMoreLayout.setVisibility(View.GONE);
        projectsRecyclerView.setVisibility(View.GONE);
        yourProjectText.setVisibility(View.GONE);

        poweredByImage = view.findViewById(R.id.powered_by_belrazo);
        BelrazoLogoHelper.loadDefaultLogo(poweredByImage, AppResources.getAppContext());
        poweredByImage.setOnClickListener(this);
        poweredByImage.setVisibility(FeatureConfig.getInstance().isPoweredByHidden() ? View.GONE : View.VISIBLE);

        quickLinkLayout = view.findViewById(R.id.item_quick_link);
        quickLinkLayout.setOnActionClickListener(this);

        yourFeedLayout = view.findViewById(R.id.item_your_feed);
        yourFeedLayout.setListener(this);

        yourTeamText = view.findViewById(R.id.tv_your_team);
        yourTeamText.setVisibility(showWelcome ? View.GONE : View.VISIBLE);

        guideline = view.findViewById(R.id.guideline1);
        spaceView = view.findViewById(R.id.space1);

        qrCodeImage = view.findViewById(R.id.iv_qr_code);
        qrCodeLayout = view.findViewById(R.id.layout_qr_code);


        // Same view id as actionItemLayout, so both fields refer to one view, and its clicks are
        // handled by the last branch of onClick.
        actionItemsCard = view.findViewById(R.id.ex_action_item_layout);
        totalCountText = view.findViewById(R.id.tv_total_count);
        updatesText = view.findViewById(R.id.tv_updates);

        // Meet cards show only when the session feature flags allow presenting (assumed true if
        // there are no flags) and the organization has meet enabled.
        boolean meetAvailable = true;
        if ( SessionManager.getInstance().getFeatureFlags() != null ) {
            meetAvailable = SessionManager.getInstance().getFeatureFlags().canPresent();
        }

        boolean meetEnabled = SessionManager.getInstance().getGroupManager().getOrganization().isMeetEnabled();
        if ( upcomingMeetLayout != null ) {
            upcomingMeetLayout.setVisibility(meetAvailable && meetEnabled ? View.VISIBLE : View.GONE);
        }

        // The presenter is attached only after every view is bound, because its callbacks write
        // into those views.
        if (presenter != null) {
            presenter.attachView(this);
        }

        MepClientInternal.getOtherStateFlag().addOnPropertyChangedCallback(propertyChangedCallback);
        MepClientInternal.getStateFlag().addOnPropertyChangedCallback(propertyChangedCallback);

        // Registered with this fragment as lifecycle owner and also removed explicitly in
        // onDestroyView.
        actionItemViewModel.getActionItems().observe(this, actionItemsObserver);
    }

    /**
     * Dispatches clicks by view id; each view that registers this fragment as its click listener
     * has its own branch.
     */
    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        if (viewId == R.id.layout_relation_more) {
            // open team
            UiUtils.showFragment(getHostActivity(), ActivityRegistry.getActivityClass(8), ProfileFragment.class.getName(),
                    null, ProfileFragment.class.getSimpleName());

        } else if (viewId == R.id.layout_project_more) {
            // open project list
            UiUtils.showFragment(getHostActivity(), ActivityRegistry.getActivityClass(8), ProjectListFragment.class.getName(),
                    null, ProjectListFragment.TAG);

        } else if ( viewId == R.id.ex_meet_layout ) {

            if ( ongoingMeets == null || ongoingMeets.isEmpty() ) {
                Log.w(TAG, "Ongoing meet is empty");
                return;
            }

            // One meet is joined directly, or handed to the host's join listener when one is set;
            // several open the picker.
            if (ongoingMeets.size() == 1) {
                UserBinder meet = ongoingMeets.get(0);

                ActionListener<Meet> listener = MeetSdk.getClient().getOnJoinMeetListener();
                if (listener != null) {
                    Log.i(TAG, "Click join button: notify callback");
                    listener.onAction(null, new MeetImpl(meet));
                } else {
                    joinMeet(meet);
                }

            } else {
                // multiple
                showMeetPicker();
            }

        }  else if ( viewId == R.id.layout_action_items ) {
            Intent detailIntent = TransactionListActivity.createIntent(getHostActivity());
            getHostActivity().startActivity(detailIntent);

        } else if ( viewId == R.id.tv_try_again ) {
            if (presenter != null) {
            presenter.onRefresh();
                handler.removeMessages(0);
            }
        } else if (viewId == R.id.powered_by_belrazo) {
            BelrazoLogoHelper.openLogoUrl(getHostActivity(), true);
        }  else if (viewId == R.id.ex_action_item_layout) {
            UiUtils.showFragment(getHostActivity(), ActivityRegistry.getActivityClass(8), ActionItemFragment.class.getName(),
                    null, ActionItemFragment.class.getSimpleName());
        }
    }

    /********************************************************/

    private void startAudioCall(UserBinder group, UserRelation relation) {
        Log.d(TAG, "startAudioCall()");
        presenter.onActionItemClicked(group, relation);
    }
}
