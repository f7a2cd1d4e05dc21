package com.belrazo.binder.ui.meet.floating;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.meet.MeetControlFragment;

/**
 * Switches the meet between full screen and the floating view, and shows on the floating view
 * whether the meet is reconnecting.
 */
public class FloatingMeetManager {

    private static final FloatingMeetManager instance = new FloatingMeetManager();

    private boolean floating;
    private boolean floatViewShown;
    private boolean reconnecting;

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
        floatViewShown = true;
    }

    public void hideFloatView() {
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
