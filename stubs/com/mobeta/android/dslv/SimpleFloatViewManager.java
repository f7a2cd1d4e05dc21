package com.mobeta.android.dslv;

import android.graphics.Point;
import android.view.View;
import android.widget.ListView;

/**
 * Stand-in for the DragSortListView library's SimpleFloatViewManager (not served): the dragged
 * row floats as the row itself, on the given background colour.
 */
public class SimpleFloatViewManager implements DragSortListView.FloatViewManager {
    private final ListView listView;
    private int backgroundColor;

    public SimpleFloatViewManager(ListView listView) {
        this.listView = listView;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row != null) {
            row.setBackgroundColor(backgroundColor);
        }
        return row;
    }

    @Override
    public void onDragFloatView(View floatView, Point location, Point touch) {
    }

    @Override
    public void onDestroyFloatView(View floatView) {
    }
}
