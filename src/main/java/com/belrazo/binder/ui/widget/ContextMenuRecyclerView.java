/*
 * Opens a context menu for a long-pressed row and hands out menu info holding that row's view,
 * adapter position and item id, as an AdapterView does. showContextMenuForChild stores the info
 * before the parent chain shows the menu, and getContextMenuInfo returns it.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

/**
 * A RecyclerView whose rows open a context menu; the menu info carries the pressed row's adapter
 * position, as an AdapterView's does.
 */
public class ContextMenuRecyclerView extends RecyclerView {
    private AdapterView.AdapterContextMenuInfo menuInfo;

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return menuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        int position = getChildAdapterPosition(originalView);
        // A view no longer bound to an adapter position (NO_POSITION, -1) shows no menu.
        if (position < 0) {
            return false;
        }
        menuInfo = new AdapterView.AdapterContextMenuInfo(originalView, position, getAdapter().getItemId(position));
        return super.showContextMenuForChild(originalView);
    }
}
