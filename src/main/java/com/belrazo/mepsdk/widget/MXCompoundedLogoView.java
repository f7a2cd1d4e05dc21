/*
 * Shows an org's logo for a domain inside a frame. loadBinderLogo sets the image's gravity and
 * asks the group manager for the domain's group. It picks the rectangle or square logo URL, makes
 * a relative URL absolute on that domain and loads it with Glide.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.core.SessionManager;

/** The logo of the org of a domain. */
public class MXCompoundedLogoView extends FrameLayout {
    private final AppCompatImageView logoView;

    public MXCompoundedLogoView(Context context) {
        this(context, null);
    }

    public MXCompoundedLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        logoView = new AppCompatImageView(context);
        addView(logoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Loads the org of the domain (from the cache unless online) and shows its rectangle logo on
     * tablets, its square logo elsewhere, placed by gravity.
     */
    public void loadBinderLogo(int gravity, boolean online, boolean tablet, String domain) {
        ((LayoutParams) logoView.getLayoutParams()).gravity = gravity;
        SessionManager.getInstance().getGroupManager().retrieveGroup(domain, !online, new Callback<GroupEntity>() {
            @Override
            public void onCompleted(GroupEntity group) {
                String logo = tablet ? group.getRectangleLogoUrl() : group.getSquareLogoUrl();
                // With no logo URL the view stays as it was; a failed group lookup is ignored in
                // the same way.
                if (TextUtils.isEmpty(logo)) {
                    return;
                }
                if (!logo.startsWith("http")) {
                    logo = "https://" + domain + (logo.startsWith("/") ? "" : "/") + logo;
                }
                Glide.with(getContext()).load(logo).into(logoView);
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }
}
