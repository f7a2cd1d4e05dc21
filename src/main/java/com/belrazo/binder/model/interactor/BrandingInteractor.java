/*
 * Reads an organisation's branding for the current org, whose id is fetched again from the profile
 * singleton on every call. Path getters and the hide-logo flag use synchronous SDK queries with
 * that id. Download methods instead send an asynchronous RETRIEVE_PROPERTY request for a single
 * property, tagged with a fresh random request id, and report through a ResourceDownloadCallback
 * that wraps the caller's callback. Integer and string settings come from a lazily loaded copy of
 * the org tags, kept until cleanup drops it.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.core.ResourceDownloadCallback;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;
import org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Reads organisation branding. Logo, cover and watermark paths are queried through the SDK on each
 * call, using the current org id. getIntValue and getLocalizedString read a cached copy of the org
 * tags.
 */
public class BrandingInteractor implements PreferenceStore {
    private static final String BRANDING_MAIN_WHITE_RECT_LOGO = "branding_main_white_rectangle_logo_path";
    private static final String BRANDING_MAIN_WHITE_SQUARE_LOGO = "branding_main_white_square_logo_path";
    private static final String BRANDING_MAIN_COLOR_SQUARE_LOGO = "branding_main_color_square_logo_path";
    private static final String BRANDING_WHITE_POWERBY_LOGO = "branding_white_powerby_logo_path";
    private static final String BRANDING_AGENT_COVER = "branding_binder_cover_path";
    private static final String ORG_HIDE_BELRAZO_LOGO = "org_is_hide_belrazo_logo";
    private static final String BRANDING_RECORD_WATER_MARK = "branding_record_water_mark_path";

    private static final String TAG = "BrandingInteractor";
    private final BinderSdk sdk = AccountProvider.getBinderSdk();
    /**
     * Null means not loaded yet or dropped by cleanup, so the next getSettings call fetches the
     * tags again.
     */
    private JSONObject cachedSettings;

    /**
     * Returns null when the profile singleton is unavailable; most callers test the result with
     * StringUtils.isEmpty, which treats null and "" the same way.
     */
    private String getCurrentOrgId() {
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        if (profile != null) {
            return profile.getOrgId();
        }
        return null;
    }

    /**
     * With no SDK this returns a new empty object each time and caches nothing, so lookups fall
     * back to their defaults. Otherwise it can still return null if no profile exists or the
     * profile returns null tags. The field then stays null and the load is retried on the next
     * call.
     */
    private JSONObject getSettings() {
        if (sdk == null) {
            return new JSONObject();
        }
        if (cachedSettings == null) {
            MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
            if (profile != null) {
                cachedSettings = profile.getOrgTags();
            }
        }
        return cachedSettings;
    }

    @Override
    public int getIntValue(String key, int defVal) {
        JSONObject settings = getSettings();
        if (settings != null) {
            return settings.optInt(key, defVal);
        }
        return defVal;
    }


    @Override
    public String getBinderCoverPath() {
        // Passes the org id on even when it is null or empty, unlike getBrandingValue, which
        // returns null before querying.
        return sdk.queryString(getCurrentOrgId(), "", BRANDING_AGENT_COVER);
    }

    @Override
    public String getWhiteSquareLogo() {
        return this.getBrandingValue(BRANDING_MAIN_WHITE_SQUARE_LOGO);
    }

    @Override
    public void cleanup() {
        // Only the tag cache needs clearing, because every path getter queries the SDK afresh.
        cachedSettings = null;
    }

    @Override
    public void downloadBinderCover(final BaseEntity.EntityCallback callback) {
        // Created before the org check so the empty-org branch can still hand an id to the
        // callback.
        final String id = UUID.randomUUID().toString();
        String orgId = getCurrentOrgId();
        if (!StringUtils.isEmpty(orgId)) { // org id not empty
            retrieveProperty(BRANDING_AGENT_COVER, id, orgId, new ResourceDownloadCallback(BRANDING_AGENT_COVER, callback) {
                @Override
                public void onComplete(JsonResponse resp, String requestId) {
                    // The wrapping callback, built with the cover key and the caller's callback,
                    // does the reporting.
                    super.onComplete(resp, requestId);
                    resp.isFinished();
                }
            });
        } else if (callback != null) {
            // With no org id the caller gets an immediate completion with an empty path, whereas
            // downloadLogo reports an error in the same case.
            callback.onCompleted(id, "");
        }
    }

    @Override
    public void downloadWhiteSquareLogo(BaseEntity.EntityCallback callback) {
        downloadLogo(BRANDING_MAIN_WHITE_SQUARE_LOGO, callback);
    }

    @Override
    public void downloadWhiteRectangleLogo(BaseEntity.EntityCallback callback) {
        downloadLogo(BRANDING_MAIN_WHITE_RECT_LOGO, callback);
    }

    @Override
    public String getWhiteRectangleLogo() {
        return this.getBrandingValue(BRANDING_MAIN_WHITE_RECT_LOGO);
    }

    @Override
    public boolean isHideBelrazoLogo() {
        // Without an org id the flag is false and the SDK is not asked.
        String orgId = getCurrentOrgId();
        if (!StringUtils.isEmpty(orgId)) {
            return sdk.queryBoolean(orgId, "", ORG_HIDE_BELRAZO_LOGO);
        }
        return false;
    }

    @Override
    public void downloadColorSquareLogo(BaseEntity.EntityCallback callback) {
        downloadLogo(BRANDING_MAIN_COLOR_SQUARE_LOGO, callback);
    }

    @Override
    public String getRecordWaterMarkPath() {
        return sdk.queryString(getCurrentOrgId(), "", BRANDING_RECORD_WATER_MARK);
    }

    @Override
    public String getLocalizedString(String key, String defVal) {
        JSONObject settings = getSettings();
        if (settings != null) {
            return settings.optString(key, defVal);
        }
        return defVal;
    }

    @Override
    public String getWhitePowerByLogo() {
        return this.getBrandingValue(BRANDING_WHITE_POWERBY_LOGO);
    }

    @Override
    public String getColorSquareLogo() {
        return this.getBrandingValue(BRANDING_MAIN_COLOR_SQUARE_LOGO);
    }

    @Override
    public void downloadWhitePowerByLogo(BaseEntity.EntityCallback callback) {
        downloadLogo(BRANDING_WHITE_POWERBY_LOGO, callback);
    }

    /**
     * Shared by the four logo downloads. With no org id it logs a warning and calls onError with
     * code -1 and empty strings. With a null callback nothing happens at all.
     */
    public void downloadLogo(String key, final BaseEntity.EntityCallback callback) {
        final String orgId = this.getCurrentOrgId();
        final String id = UUID.randomUUID().toString();
        if (!StringUtils.isEmpty(orgId)) {
            this.retrieveProperty(key, id, orgId, new ResourceDownloadCallback(key, callback));
        } else if (callback != null) {
            Log.w(TAG, "downloadMainLogo: org id is empty!!");
            callback.onError("", -1, "");
        }
    }

    /**
     * Backs the logo getters. It returns null rather than querying when the org id is null or
     * empty.
     */
    public String getBrandingValue(String key) {
        String orgId = this.getCurrentOrgId();
        if (StringUtils.isEmpty(orgId)) {
            return null;
        } else {
            return sdk.queryString(orgId, "", key);
        }
    }

    /**
     * Does nothing when the SDK is missing, so the callback never fires. The single property is
     * sent as a one-element list under "properties". Progress reporting is requested only when
     * there is a callback to receive it.
     */
    protected void retrieveProperty(String property, String id, String orgId, BinderSdk.ResultCallback callback) {
        if (sdk == null) {
            return;
        }

        final ApiRequest request = new ApiRequest("RETRIEVE_PROPERTY");
        request.setRequestId(id);
        request.setObjectId(orgId);
        request.putData("properties", Arrays.asList(new String[]{property}));
        if (callback != null) {
            request.setReportProgress(true);
        }
        sdk.execute(request, callback);
    }
}
