/*
 * Keeps its own list of conversations and rebuilds every child view from it whenever the list or
 * the tips flag changes: one title line, then one text row per conversation name.
 */
package com.belrazo.mepsdk.sr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The dashboard's service request card: the user's open requests to the org, or, while the user
 * is getting started, a tip on how to open one.
 */
public class SRLayout extends LinearLayout {
    private final List<UserBinder> binders = new ArrayList<>();
    private boolean showGetStartTips;

    public SRLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setShowGetStartTips(boolean show) {
        showGetStartTips = show;
        render();
    }

    public void setSRBinders(List<UserBinder> items) {
        binders.clear();
        // Copies the items into the held list; items must not be null, as addAll rejects null.
        binders.addAll(items);
        render();
    }

    public void updateBinders(Collection<UserBinder> items) {
        for (UserBinder item : items) {
            // indexOf and removeAll match by UserBinder.equals, so an item equal to a held one
            // replaces it in place and keeps its position, while new items go at the end.
            int index = binders.indexOf(item);
            if (index >= 0) {
                binders.set(index, item);
            } else {
                binders.add(item);
            }
        }
        render();
    }

    public void removeBinders(Collection<UserBinder> items) {
        binders.removeAll(items);
        render();
    }

    private void render() {
        // Drops all children first, so repeated calls never stack duplicate rows; with no
        // conversations, only the title is shown.
        removeAllViews();
        TextView title = new TextView(getContext());
        title.setText(showGetStartTips ? R.string.Need_help_Open_a_service_request : R.string.Service_Requests);
        addView(title);
        for (UserBinder binder : binders) {
            TextView row = new TextView(getContext());
            row.setText(BinderUtils.getBinderName(binder));
            addView(row);
        }
    }
}
