/*
 * Shows and opens the "powered by" logo: one path launches a browser on a link, the others resolve
 * an image address and load it into an ImageView through Glide. loadDefaultLogo and
 * loadLogoForDomain both end in loadLogoImage, which owns the placeholder choice and Glide
 * options. Their lookups answer through callbacks, so the view is filled only when those callbacks
 * run, and on a lookup error an empty address is passed on instead.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class BelrazoLogoHelper {
    public static final String TAG = "BelrazoLogoHelper";

    /**
     * When the flag is false the group link is never read, so the result is always
     * R.string.belrazo_logo_url. When it is true, an empty group link also falls back to that
     * string.
     */
    private static String getLogoUrl(Context context, boolean onlyForDeafultLogo) {
        String logoUrl = "";
        if (onlyForDeafultLogo) {
            logoUrl = SessionManager.getInstance().getGroupManager().getOrganization().getLogoLinkUrl();
        }
        return StringUtils.isEmpty(logoUrl) ? AppResources.getString(R.string.belrazo_logo_url) : logoUrl;
    }

    /**
     * Builds an ACTION_VIEW intent for the resolved address and starts it from the given context;
     * any exception, such as no activity able to handle the URI, is caught and only logged, so
     * callers get no signal of failure.
     */
    public static void openLogoUrl(Context context, boolean onlyForDeafultLogo) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            String url = getLogoUrl(context, onlyForDeafultLogo);
            if (!TextUtils.isEmpty(url)) {
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "browser not found or url error");
        }
    }

    /**
     * Every load goes through here so placeholder and caching stay the same:
     * DiskCacheStrategy.RESOURCE keeps only the decoded, transformed result on disk, and fitCenter
     * scales the image to fit inside the view.
     */
    private static void loadLogoImage(final ImageView imageView, final Context context, final String logoUrl) {
        int resId;
        // Night mode is checked only on API 29 and later; older devices get the grey drawable even
        // in a dark theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && CommonHelper.isNightMode(context)) {
            resId = R.drawable.powered_by_belrazo_white;
        } else {
            resId = R.drawable.powered_by_belrazo_grey;
        }
        Glide.with(context)
                .load(logoUrl)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.RESOURCE).placeholder(resId).fitCenter())
                .into(imageView);
    }

    /**
     * Uses the address BrandingManager already holds when there is one; otherwise it asks for a
     * fetch and loads from the callback, possibly after this method has returned.
     */
    public static void loadDefaultLogo(final ImageView imageView, final Context context) {
        String logoUrl = BrandingManager.getInstance().getLogoUrl();
        if (TextUtils.isEmpty(logoUrl)) {
            BrandingManager.getInstance().fetchLogoUrl(new BaseEntity.EntityCallback() {
                @Override
                public void onCompleted(String requestId, String filePath) {
                    loadLogoImage(imageView, context, filePath);
                }

                @Override
                public void onError(String requestId, int errorCode, String message) {
                    loadLogoImage(imageView, context, "");
                }

                @Override
                public void onProgress(String requestId, long bytes, long total) {

                }
            });
        } else {
            loadLogoImage(imageView, context, logoUrl);
        }
    }

    /**
     * Looks up the current group when companyDomain is empty, or the group for that domain
     * otherwise, and builds the logo address from its white powered-by path.
     */
    public static void loadLogoForDomain(final ImageView imageView, final Context context, final String companyDomain) {
        Callback<GroupEntity> cb = new Callback<GroupEntity>() {
            @Override
            public void onCompleted(GroupEntity groupEntity) {
                String path = groupEntity.getWhiteLogoPoweredBy();
                if (TextUtils.isEmpty(path)) {
                    loadLogoImage(imageView, context, "");
                } else {
                    String logoUrl = "https://" + companyDomain + path;
                    loadLogoImage(imageView, context, logoUrl);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                loadLogoImage(imageView, context, "");
            }
        };
        if (TextUtils.isEmpty(companyDomain)) {
            SessionManager.getInstance().getGroupManager().getGroupObject(cb);
        } else {
            SessionManager.getInstance().getGroupManager().getGroupObjectByDomain(companyDomain, cb);
        }
    }
}
