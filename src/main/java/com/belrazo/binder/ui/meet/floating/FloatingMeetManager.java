package com.belrazo.binder.ui.meet.floating;

import android.content.Context;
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
     * Opens the meet screen.
     */
    public void showFullScreen() {
        floating = false;
        hideFloatView();
        ActivityRegistry.showFragment(AppResources.getAppContext(), MeetControlFragment.class, null);
    }
}
