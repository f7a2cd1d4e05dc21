package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import java.util.ArrayDeque;
import java.util.Deque;

/** A view flipper that remembers the pages shown, so back can return to the previous one. */
public class MXViewFlipper extends ViewFlipper {
    private final Deque<Integer> history = new ArrayDeque<>();

    public MXViewFlipper(Context context) {
        super(context);
    }

    public MXViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        if (whichChild != getDisplayedChild()) {
            history.push(getDisplayedChild());
        }
        super.setDisplayedChild(whichChild);
    }

    /** Shows the page shown before this one; false when there is none. */
    public boolean navigateBack() {
        if (history.isEmpty()) {
            return false;
        }
        super.setDisplayedChild(history.pop());
        return true;
    }
}
