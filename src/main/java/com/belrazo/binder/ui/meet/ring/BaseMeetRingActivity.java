/*
 * Runs the full-screen ring screen for a meet call and is extended by concrete ring activities.
 * setupRingUi runs on create and again on each new intent. It shows the screen over the lock
 * screen and registers a screen-off receiver that closes it. It also prepares a looping ringtone
 * and the vibrator, then fills the caller name and avatar differently for incoming rings and for
 * other rings. onResume starts vibration and ringtone according to the user's settings, onPause
 * stops them, and onDestroy releases the player, the presenter, the last ring call and the
 * notifications. Subclasses supply the meet id, the caller data and the accept/decline handling,
 * and set presenter. The presenter calls back through the MeetRingView methods, which close the
 * screen or open the join fragment.
 */
package com.belrazo.binder.ui.meet.ring;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.binder.config.AppConfig;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.meet.join.JoinFragment;
import com.belrazo.binder.ui.notification.NotificationManager2;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.ViewRecycler;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.MepUiUtil;
import com.belrazo.util.Log;
import com.skyfishjy.library.RippleBackground;

import org.parceler.Parcels;

import mehdi.sakout.fancybuttons.FancyButton;

public abstract class BaseMeetRingActivity extends BaseActivity2 implements MeetRingView, View.OnClickListener {

    private static final String TAG = BaseMeetRingActivity.class.getSimpleName();

    /**
     * The brand name view and its spacer are shown or hidden together by setBrandName; rootView is
     * looked up only after setContentView has inflated the ring layout.
     */
    protected TextView brandNameView;
    protected Space brandSpace;
    protected View rootView;
    private ImageView meetAvatarView;
    private TextView callerSubtitleView;
    private TextView callerNameView;
    private Space space;
    private TextView statusView;
    private MXAvatarImageView avatarView;
    private FancyButton declineButton;
    private TextView declineLabel;
    private FancyButton acceptButton;

    private Vibrator vibrator;
    private RippleBackground rippleBackground;
    /**
     * Set true each time setupRingUi runs and false in the finish override.
     */
    private boolean ringing = true;
    private MediaPlayer ringtonePlayer;

    /**
     * Not assigned in this class; while it is null, the privacy and name-display checks return
     * false and onDestroy skips presenter cleanup.
     */
    protected MeetRingPresenter presenter;
    /**
     * Closes the ring screen as soon as the display turns off; it is registered in setupRingUi and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                closeRingScreen();
            }
        }
    };

    /**
     * Called after a meet is joined to open the meet screen through the activity registry, with no
     * extra data.
     */
    public static void navigateToMeet(Context context) {
        Log.d(TAG, "navigateToMeet: ");
        ActivityRegistry.openMeet(context, null);
    }

    private void addKeepScreenOnFlag() {
        Window window = getWindow();
        window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Cancels the fixed notification 4112 and also a notification whose id is the meet id parsed
     * as an int, so meet id "123" cancels notification 123; a non-numeric or null meet id throws
     * NumberFormatException, which is caught so onDestroy carries on.
     */
    private void cancelRingNotification() {
        android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(4112);
        try {
            nm.cancel(Integer.parseInt(getMeetId()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void clearKeepScreenOnFlag() {
        Window window = getWindow();
        window.clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * The name comes from MepUiUtil with isNameDisplayEnabled as the switch; an empty name hides
     * the subtitle and its spacer together so no blank gap stays in the layout, and each view is
     * null-checked in case the layout lacks it.
     */
    private void showCallerSubtitle(Member user) {
        String name = MepUiUtil.getDisplayName(user, isNameDisplayEnabled());
        if (TextUtils.isEmpty(name)) {
            if (callerSubtitleView != null) {
                callerSubtitleView.setVisibility(View.GONE);
            }
            if (space != null) {
                space.setVisibility(View.GONE);
            }
        } else {
            if (callerSubtitleView != null) {
                callerSubtitleView.setVisibility(View.VISIBLE);
                callerSubtitleView.setText(name);
            }
            if (space != null) {
                space.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the dismiss icon set during setup with the end-call icon and decline colour, and
     * re-enables both buttons that setupRingUi disabled; the label reads Dismiss for incoming
     * rings or when dismiss mode is on, otherwise Decline.
     */
    private void updateButtons() {
        if (declineButton != null) {
            declineButton.setBackgroundColor(AppResources.getColor(R.color.meet_ring_decline_bg));
            declineButton.setIconResource(R.drawable.tel_end_call);
            declineButton.setEnabled(true);
        }
        if (declineLabel != null) {
            if (isIncomingRing() || isDismissMode()) {
                declineLabel.setText(R.string.Dismiss);
            } else {
                declineLabel.setText(R.string.Decline);
            }
        }
        if (acceptButton != null) {
            acceptButton.setEnabled(true);
        }
    }

    /**
     * The target activity class is taken from the registry with key 5 when meetId is empty and key
     * 22 otherwise; meetId only picks the class and is not put into the intent, while user_id is
     * added only when non-empty.
     */
    public static Intent createIntent(Context context, String userId, String meetId) {
        Intent intent = new Intent(context, ActivityRegistry.getActivityClass(TextUtils.isEmpty(meetId) ? 5 : 22));
        if (context instanceof Application) {
            // Starting new activity from Application Context is not allowed, new task flag is required
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!TextUtils.isEmpty(userId)) {
            intent.putExtra("user_id", userId);
        }
        return intent;
    }

    /**
     * Runs from both onCreate and onNewIntent, so every new ring intent re-inflates the layout and
     * rebinds all views; setContentView must come before every findViewById below.
     */
    private void setupRingUi(Intent intent) {
        // From API 27 the activity methods show the screen over the lock screen and wake the
        // display; older versions get the equivalent window flags, and the flags added next apply
        // on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD
                | LayoutParams.FLAG_TURN_SCREEN_ON
                | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | LayoutParams.FLAG_FULLSCREEN);
        // Taps outside the window do not finish the ring screen.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_ringing);
        rootView = findViewById(R.id.MX_RootView);

        ringing = true;
        // Register receiver of SCREEN_OFF
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);

        // MediaPlayer.create returns null when the sound cannot be prepared, which is why every
        // later use checks ringtonePlayer for null; looping keeps the ringtone repeating until
        // pause or release, and playback itself starts in onResume.
        ringtonePlayer = MediaPlayer.create(this, R.raw.meetcalling);
        if (ringtonePlayer != null) {
            ringtonePlayer.setLooping(true);
        }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        rippleBackground = (RippleBackground) findViewById(R.id.ripple);

        meetAvatarView = (ImageView) findViewById(R.id.iv_meet_avatar);

        callerNameView = (TextView) findViewById(R.id.tv_caller_name);
        callerSubtitleView = (TextView) findViewById(R.id.tv_caller_subtitle);
        space = (Space) findViewById(R.id.space3);
        statusView = (TextView) findViewById(R.id.tv_status);
        declineButton = (FancyButton) findViewById(R.id.btn_decline);
        declineButton.setOnClickListener(this);
        // Both buttons stay disabled here and are enabled by the updateButtons call in either
        // branch below.
        declineButton.setEnabled(false);
        Drawable icon = AppResources.getDrawable(R.drawable.tel_calling_dismiss);
        // LightingColorFilter multiplies each colour channel by the first colour and adds the
        // second, so with black and white every channel becomes 0 * c + 255 = 255 and the icon
        // draws white while keeping its alpha.
        icon.setColorFilter(new LightingColorFilter(Color.BLACK, Color.WHITE));
        declineButton.setIconResource(icon);
        acceptButton = (FancyButton) findViewById(R.id.btn_accept);
        acceptButton.setBackgroundColor(AppResources.getColor(R.color.meet_ring_accept_bg));
        acceptButton.setOnClickListener(this);
        acceptButton.setEnabled(false);
        avatarView = (MXAvatarImageView) findViewById(R.id.iv_avatar);
        declineLabel = (TextView) findViewById(R.id.tv_decline);

        brandNameView = (TextView) findViewById(R.id.tv_caller_brand_name);
        brandNameView.setVisibility(View.VISIBLE);
        brandSpace = findViewById(R.id.space4);
        // Incoming rings show the status text and the meet avatar instead of the user avatar; an
        // empty caller name shows Unknown, and when the presenter reports being in a meet call the
        // real name is replaced by a generic text.
        if (isIncomingRing()) {
            updateButtons();
            statusView.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
            meetAvatarView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(getCallerName())) {
                callerNameView.setText(R.string.Unknown);
            } else if (isPrivacyPushEnabled()) {
                Log.i(TAG, "onNewIntent: privacy push enabled");
                callerNameView.setText(R.string.Someone_is_calling_you);
            } else {
                callerNameView.setText(getCallerName());
            }
        } else {
            // For other rings the site-name setting picks the meet avatar or the user avatar; a
            // null user gets the default picture, and the name line is hidden when the user or the
            // name is missing.
            updateButtons();
            statusView.setVisibility(View.GONE);
            Member user = getCallerUser();

            if (CommonHelper.isSiteNameEnabled(this)) {
                meetAvatarView.setVisibility(View.VISIBLE);
                avatarView.setVisibility(View.GONE);
            } else {
                meetAvatarView.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);
                avatarView.setBorderWidth(2);

                if (user == null) {
                    avatarView.setAvatarPictureResource(R.drawable.user_default_avatar);
                } else {
                    String avatarUrl = AvatarUtils.getAvatarUrl(user);
                    // Initials built from first and last name are passed as the fallback when the
                    // avatar URL yields no picture.
                    avatarView.setAvatar(avatarUrl, ShareUtils.getInitials(user.getFirstName(),
                            user.getLastName()));
                }
            }

            //set name 
            if (user == null || TextUtils.isEmpty(user.getName())) {
                callerNameView.setVisibility(View.GONE);
            } else {
                if (isPrivacyPushEnabled()) {
                    Log.i(TAG, "onNewIntent: privacy push enabled");
                    callerNameView.setText(R.string.Someone_is_calling_you);
                } else {
                    callerNameView.setText(user.getName());
                }
                callerNameView.setVisibility(View.VISIBLE);
            }

            //set subtitle
            if (user != null && !isPrivacyPushEnabled()) {
                showCallerSubtitle(user);
            }
        }
        //auto accept logic
        if (intent != null && intent.getBooleanExtra("auto_accept", false)) {
            onAcceptClicked(acceptButton);
        }
    }

    /**
     * True only when a presenter exists and reports that the org is in a meet call.
     */
    protected boolean isPrivacyPushEnabled() {
        return presenter != null && presenter.isInMeetCall();
    }

    @Override
    public void onMeetJoined() {
        // The meet screen is opened before this ring screen finishes.
        navigateToMeet(this);
        closeRingScreen();
    }

    /**
     * The brand shows only when the name is non-empty and the site name is enabled; otherwise both
     * the view and its spacer are hidden, overriding the VISIBLE state set during setup.
     */
    @Override
    public void setBrandName(String name) {
        Log.d(TAG, "setBrandName: name={}", name);
        if (!TextUtils.isEmpty(name) && CommonHelper.isSiteNameEnabled(this)) {
            brandNameView.setText(name);
            brandNameView.setVisibility(View.VISIBLE);
            brandSpace.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
            brandSpace.setVisibility(View.GONE);
        }
    }

    /**
     * Delegates to the presenter's isMeetActive and is false when there is no presenter.
     */
    protected boolean isNameDisplayEnabled() {
        return presenter != null && presenter.isMeetActive();
    }

    /**
     * Builds an accept-to-join intent for registry class 24 carrying the meet id and user id, and
     * hands it to MepUiUtil.forceCheckSessionTimeout instead of starting it; the activity argument
     * is used only for the null check, and this activity is the intent's context.
     */
    protected void showSessionExpiredDialog(Activity activity, String userId) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}, userId={}",
                activity, userId);
        if (activity == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return;
        }

        Intent intent = new Intent("com.belrazo.action.ACCEPT_TO_JOIN_MEET");
        intent.setClass(this, ActivityRegistry.getActivityClass(24));
        intent.putExtra("meetId", getMeetId());
        intent.putExtra("userId", userId);
        MepUiUtil.forceCheckSessionTimeout(intent);
    }

    @Override
    public void onUserJoined() {
        // When launched with the fromNormalMIA extra the screen stays open; otherwise another user
        // joining closes it.
        if (isFromNormalMia()) {
            Log.d(TAG, "onUserJoined: ignore user joined event");
        } else {
            closeRingScreen();
        }
    }

    protected abstract void onAcceptClicked(View v);

    protected abstract void onDeclineClicked(View v);

    /**
     * Copies the binder into a view object wrapped with Parceler, adds the session code and the
     * default audio and video flags from AppConfig, shows JoinFragment in registry class 8, then
     * dismisses this screen.
     */
    @Override
    public void openMeetFragmentWithSession(Binder binder, String sessionKey) {
        Bundle bundle = new Bundle();
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binder);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        bundle.putString("sessioncode", sessionKey);
        bundle.putBoolean("isVideoOn", AppConfig.isVideoEnabledByDefault());
        bundle.putBoolean("isAudioOn", AppConfig.isAudioEnabledByDefault());
        UiUtils.showFragment(this, ActivityRegistry.getActivityClass(8), JoinFragment.class.getName(), bundle, JoinFragment.class.getSimpleName());
        dismiss();
    }

    protected abstract String getMeetId();

    protected abstract String getCallerName();

    protected abstract Member getCallerUser();

    /**
     * Same as openMeetFragmentWithSession but sends type 2 instead of a session code and the
     * audio/video flags.
     */
    @Override
    public void openMeetFragment(Binder binder) {
        Bundle bundle = new Bundle();
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binder);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        bundle.putInt("type", 2);
        UiUtils.showFragment(this, ActivityRegistry.getActivityClass(8), JoinFragment.class.getName(), bundle, JoinFragment.class.getSimpleName());
        dismiss();
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showError(String msg) {

    }

    protected abstract boolean isIncomingRing();

    /**
     * Subclasses return true to make the decline label read Dismiss for rings that are not
     * incoming.
     */
    protected boolean isDismissMode() {
        return false;
    }

    /**
     * Both closeRingScreen and dismiss call super.finish() directly, which skips this class's
     * finish override, so they neither clear the ringing flag nor cancel notification 4112;
     * onDestroy still cancels the notifications.
     */
    public void closeRingScreen() {
        super.finish();
    }

    @Override
    public void dismiss() {
        super.finish();
    }

    /**
     * Reached only by direct finish() calls; it clears the ringing flag and the fixed ring
     * notification before finishing.
     */
    @Override
    public void finish() {
        ringing = false;
        android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(4112);
        super.finish();
    }

    /**
     * Dispatches on the view id; the meet notification is cancelled after the subclass handler has
     * run.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_accept) {
            onAcceptClicked(v);
            NotificationManager2.getInstance().cancelNotification(getMeetId());
        } else if (id == R.id.btn_decline) {
            onDeclineClicked(v);
            NotificationManager2.getInstance().cancelNotification(getMeetId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupRingUi(getIntent());
    }

    /**
     * Clearing the last ring call also resets NotificationManager2's current session to null; the
     * presenter is cleaned up and nulled so later checks see no presenter, and the avatar's images
     * are recycled last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        RingCallManager.getInstance().setLastRingCall(null);
        unregisterReceiver(screenOffReceiver);
        //make sure to hide the notification;
        cancelRingNotification();

        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }

        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        ViewRecycler.recycleImages(avatarView);
    }

    /**
     * Detaching the presenter's view also removes its pending callbacks, so the 30-second
     * auto-dismiss cannot fire after the window is gone.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed so these keys cannot leave the ring screen; all other keys
        // get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true; //disable back key;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The screen is rebuilt from the new intent, but getIntent() is not replaced here, so
     * isFromNormalMia keeps reading the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setupRingUi(intent);
    }

    /**
     * The ringtone is paused rather than stopped so onResume can start it again; keep-screen-on is
     * dropped while the screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        clearKeepScreenOnFlag();
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.pause();
        }

        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        addKeepScreenOnFlag();
        // The pattern {0, 1000, 1000} starts at once, vibrates 1000 ms, then waits 1000 ms; repeat
        // index 0 loops it from the start until onPause cancels it.
        if (CommonHelper.isVibrateOn(this) && vibrator.hasVibrator()) {
            long[] pattern = new long[]{0, 1000, 1000};
            vibrator.vibrate(pattern, 0);
        }
        // The ringtone starts only when the ringer setting is on and it is not already playing, so
        // a resume while playing does not restart it.
        if (CommonHelper.isRingerOn(this) &&
                ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }
    }

    @Override
    public void onMeetEnded() {
        closeRingScreen();
    }

    /**
     * False when there is no intent or the fromNormalMIA extra is absent.
     */
    protected boolean isFromNormalMia() {
        if (getIntent() == null) {
            return false;
        }
        return getIntent().getBooleanExtra("fromNormalMIA", false);
    }
}
