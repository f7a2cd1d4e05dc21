/*
 * Detects the soft keyboard showing or hiding by watching the visible height of the activity
 * window change on each global layout pass. attach builds the instance, registers its layout
 * callback on the decor view's tree observer and stores the listener. The callback compares each
 * new visible height with the last height it recorded and reports a change only when it exceeds
 * 200 pixels. removeGlobalLayoutListener must be called to unregister the callback.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.belrazo.util.Log;

public class SoftKeyboardListener {
    private final static String TAG = "SoftKeyboardListener";

    public interface KeyboardVisibilityListener {
        public void onKeyboardShow(int statusBarHeight);

        public void onKeyboardHide(int visibleHeight);
    }

    private View rootView;
    private KeyboardVisibilityListener listener;
    /**
     * Guards against reporting the same transition twice in a row, so show and hide calls
     * alternate.
     */
    private boolean keyboardShown = false;
    /**
     * Zero means no layout has been measured yet. The first layout pass only records its height.
     */
    private int previousHeight;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public static SoftKeyboardListener attach(Activity activity, KeyboardVisibilityListener listener) {
        Log.d(TAG, "setListener()");
        SoftKeyboardListener softKeyboardListener = new SoftKeyboardListener(activity);
        softKeyboardListener.setListener(listener);
        return softKeyboardListener;
    }

    private SoftKeyboardListener(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                final Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);

                // A local copy, so both checks below compare against the height from before this
                // pass, even after the field is updated.
                final int previousHeight = SoftKeyboardListener.this.previousHeight;
                final int visibleHeight = rect.height();

                // 初始化
                if (previousHeight == 0) {
                    SoftKeyboardListener.this.previousHeight = visibleHeight;
                    return;
                }

                // 没有变化
                if (previousHeight == visibleHeight)
                    return;

                // For example, a previous height of 1800 and a visible height of 1000 differ by
                // 800, so onKeyboardShow gets 1800 and the field becomes 1000. Changes of 200 or
                // less are ignored and leave the field as it was.
                if (previousHeight - visibleHeight > 200 && !keyboardShown) {
                    // With no listener, keyboardShown stays false while the height is still
                    // updated.
                    if (listener != null) {
                        Log.d(TAG, "onKeyboardShow()");
                        keyboardShown = true;
                        listener.onKeyboardShow(previousHeight);
                    }
                    SoftKeyboardListener.this.previousHeight = visibleHeight;
                }

                if (visibleHeight - previousHeight > 200 && keyboardShown) {
                    if (listener != null) {
                        Log.d(TAG, "onKeyboardHide()");
                        keyboardShown = false;
                        // Passes the new, larger visible height, whereas show passes the height
                        // from before the keyboard appeared.
                        listener.onKeyboardHide(visibleHeight);
                    }
                    SoftKeyboardListener.this.previousHeight = visibleHeight;
                }
            }
        };

        // The observer keeps this callback, and through it this object, until
        // removeGlobalLayoutListener is called.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void setListener(KeyboardVisibilityListener listener) {
        this.listener = listener;
    }

    public void removeGlobalLayoutListener() {
        Log.d(TAG, "removeGlobalLayoutListener()");
        if (rootView != null && layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

}
