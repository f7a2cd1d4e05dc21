package com.belrazo.binder.ui.meet.floating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.meet.MeetControlFragment;

/**
 * Switches the meet between full screen and the floating view, a window over the other apps
 * (MeetFloatViewImpl), and shows on the floating view whether the meet is reconnecting.
 */
public class FloatingMeetManager {

    private static final FloatingMeetManager instance = new FloatingMeetManager();

    private boolean floating;
    private boolean floatViewShown;
    private boolean reconnecting;
    private MeetFloatViewImpl floatView;
    private boolean fullScreenAsked;
    private Activity fullScreen;

    public static FloatingMeetManager getInstance() {
        return instance;
    }

    /**
     * Leaves full screen for the floating view.
     */
    public void show() {
        floating = true;
        showFloatView();
    }

    public boolean isFloating() {
        return floating;
    }

    public boolean shouldShowFloatView() {
        return floating && !floatViewShown;
    }

    public void showFloatView() {
        if (floatView == null) {
            Context context = AppResources.getAppContext();
            floatView = new MeetFloatViewImpl(context);
            floatView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToFullScreen();
                }
            });
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(floatView, params);
        }
        floatViewShown = true;
    }

    public void hideFloatView() {
        if (floatView != null) {
            ((WindowManager) AppResources.getAppContext().getSystemService(Context.WINDOW_SERVICE)).removeView(floatView);
            floatView = null;
        }
        floatViewShown = false;
    }

    public void showReconnecting() {
        reconnecting = true;
    }

    public void hideReconnecting() {
        reconnecting = false;
    }

    public void switchToFullScreen() {
        showFullScreen();
    }

    /**
     * Opens the meet screen; while one is open (asked for, or made and not finishing), brings that
     * one to the front instead.
     */
    public void showFullScreen() {
        floating = false;
        hideFloatView();
        if (fullScreen != null && !fullScreen.isFinishing()) {
            fullScreen.startActivity(new Intent(fullScreen, fullScreen.getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } else if (!fullScreenAsked) {
            fullScreen = null;
            fullScreenAsked = true;
            ActivityRegistry.showFragment(AppResources.getAppContext(), MeetControlFragment.class, null);
        }
    }

    /**
     * The meet screen's activity once it is made; null once the meet is over.
     */
    public void setFullScreen(Activity activity) {
        fullScreen = activity;
        fullScreenAsked = false;
    }
}
