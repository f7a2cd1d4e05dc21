package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.ShareUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the user, on the screen of a binder, whose presence changed among the binder's members.
 */
public class PingUserAlertsManager {
    /**
     * The last alert shown, which is not shown again; a new binder screen clears it.
     */
    public static String sCacheValue = "";

    private final Activity activity;
    private final View anchor;

    public PingUserAlertsManager(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
    }

    /**
     * Shown only when the change concerns this binder.
     */
    public void update(UserBinder binder, List<String> binderIds, List<Member> members) {
        if (binder == null || binderIds == null || !binderIds.contains(binder.getBoardId())
                || members == null || members.isEmpty() || activity.isFinishing()) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (Member member : members) {
            names.add(ShareUtils.getDisplayName(member));
        }
        String text = TextUtils.join(", ", names);
        if (text.equals(sCacheValue)) {
            return;
        }
        sCacheValue = text;
        Snackbar.make(anchor, text, Snackbar.LENGTH_SHORT).show();
    }
}
