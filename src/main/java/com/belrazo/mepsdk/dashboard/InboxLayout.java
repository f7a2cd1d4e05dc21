/*
 * A card that redraws a title and one row per inbox binder each time it is given a list. It starts
 * hidden and appears once a non-empty list arrives.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.mepsdk.R;

import java.util.List;

/**
 * The dashboard's inbox card: the user's inbox binders by name; hidden while there are none.
 */
public class InboxLayout extends LinearLayout {

    public InboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    public void setInboxBinders(List<UserBinder> binders) {
        // Views are rebuilt from scratch, so each call replaces the rows rather than adding to
        // them. The list must not be null, because it is iterated directly.
        removeAllViews();
        TextView title = new TextView(getContext());
        title.setText(R.string.Inbox);
        addView(title);
        for (UserBinder binder : binders) {
            TextView row = new TextView(getContext());
            row.setText(BinderUtils.getBinderName(binder));
            addView(row);
        }
        // An empty list still builds the title but leaves the card gone.
        setVisibility(binders.isEmpty() ? GONE : VISIBLE);
    }
}
