package com.mobeta.android.dslv;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the DragSortListView library's DragSortController (not served): a touch on a row's
 * drag handle starts a drag of the row that startDragPosition names, if the float view manager
 * makes a float view for it; lifting the finger drops the row where it is.
 */
public class DragSortController extends SimpleFloatViewManager implements View.OnTouchListener {
    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;

    private final DragSortListView listView;
    private int dragHandleId;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;
    private int dragFrom = -1;
    private View floatView;

    public DragSortController(DragSortListView listView) {
        super(listView);
        this.listView = listView;
    }

    public void setDragHandleId(int id) {
        this.dragHandleId = id;
    }

    public void setSortEnabled(boolean enabled) {
        this.sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        this.dragInitMode = mode;
    }

    /**
     * The row to drag for this touch, or -1 for none.
     */
    public int startDragPosition(MotionEvent ev) {
        return dragHandleHitPosition(ev);
    }

    /**
     * The row whose drag handle the touch is on, or -1.
     */
    public int dragHandleHitPosition(MotionEvent ev) {
        int position = listView.pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position < 0) {
            return -1;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        return row != null && (dragHandleId == 0 || row.findViewById(dragHandleId) != null) ? position : -1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (!listView.isDragEnabled() || !sortEnabled) {
            return false;
        }
        DragSortListView.FloatViewManager manager = listView.getFloatViewManager();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragFrom = startDragPosition(ev);
                floatView = dragFrom >= 0 && manager != null ? manager.onCreateFloatView(dragFrom) : null;
                if (floatView == null) {
                    dragFrom = -1;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragFrom >= 0) {
                    Point touch = new Point((int) ev.getX(), (int) ev.getY());
                    manager.onDragFloatView(floatView, new Point(touch), touch);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragFrom >= 0) {
                    int to = listView.pointToPosition((int) ev.getX(), (int) ev.getY());
                    manager.onDestroyFloatView(floatView);
                    if (to >= 0) {
                        listView.drop(dragFrom, to);
                    }
                }
                dragFrom = -1;
                break;
            default:
                dragFrom = -1;
                break;
        }
        return false;
    }
}
