/*
 * Decides onboarding options from build resources, the current organization and cached
 * preferences. The scan and self sign-up flags come from the organization when one is loaded,
 * otherwise from a preference cached from an earlier organization, with resource values as the
 * last fallback. getLoginType turns the SSO options into a numeric code.
 */
package com.belrazo.mepwl.onboarding;

import android.content.Context;
import android.text.TextUtils;

import app.link.DeepLinkUtil;

import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.model.entity.SsoOptions;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.core.GroupManager;
import com.belrazo.core.SessionManager;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

public class OnBoardingSettings {
    /**
     * Caches the organization's QR code flag so isScanRMEnabled can answer while no organization
     * is loaded. It does nothing when there is no organization.
     */
    public static void saveScanRMEnabled(Context context) {
        GroupManager org = SessionManager.getInstance().getGroupManager();
        if (org.hasGroup()) {
            PreferenceHelper.put(context, "scan_rm_enabled",
                    org.getOrganization().isQrCodeEnabled());
        }
    }

    /**
     * When site names are off and isSSOTicketSetting is false, the code is the resource string
     * parsed as an integer, and Integer.valueOf throws on non-numeric text. Otherwise the result
     * is 0 for null options or no ids, 1 when only localIdpId is set, 2 when only normalIdpId is
     * set, 3 when both are set and the names match, and 4 when the names differ. Example: ids "x"
     * and "y" with names "A" and "A" give 3.
     */
    public static int getLoginType(SsoOptions options, boolean isSSOTicketSetting) {
        boolean siteNameEnabled = FeatureConfig.getInstance().isEnabled(R.bool.enable_site_name);

        if (!siteNameEnabled && !isSSOTicketSetting) {
            // login type configured in resources
            if (!siteNameEnabled) {
                return Integer.valueOf(AppResources.getAppContext().getResources().getString(R.string.moxo_sso_type));
            } else {
                return 0;
            }
        }
        if (options == null) {
            return 0;
        }

        if (TextUtils.isEmpty(options.localIdpId)) {
            if (TextUtils.isEmpty(options.normalIdpId)) {
                return 0;
            }
            return 2;
        } else if (TextUtils.isEmpty(options.normalIdpId)) {
            return 1;
        }
        if (StringHelper.isEqual(options.localIdName, options.normalIdName)) {
            return 3;
        }
        return 4;
    }

    /**
     * Priority order: an enabled enable_site_name returns true, then a loaded organization
     * decides. After that comes the cached preference, read with a TRUE default, and finally the
     * enable_scan_rm resource.
     */
    public static boolean isScanRMEnabled(Context context) {
        GroupManager org = SessionManager.getInstance().getGroupManager();

        //first read from devlopment configuration
        boolean showSiteName = FeatureConfig.getInstance().isEnabled(R.bool.enable_site_name);
        Log.i("OnBoarding", "isScanRMEnabled: show site name -> {}", showSiteName);
        if (showSiteName) {
            return true;
        }

        //if onboarding complete, read from org settings
        if (org.hasGroup()) {
            boolean isRMEnable = org.getOrganization().isQrCodeEnabled();
            Log.i("OnBoarding", "isScanRMEnabled: read from org -> {}", isRMEnable);
            return isRMEnable;
        } else {
            //read from preference settings
            boolean isRMEnable;
            if (PreferenceHelper.contains(context, "scan_rm_enabled")) {
                isRMEnable = (Boolean) PreferenceHelper.get(context, "scan_rm_enabled",
                        Boolean.TRUE);
                Log.i("OnBoarding", "isScanRMEnabled: read from cache -> {}", isRMEnable);
                return isRMEnable;
            }
            //finally read from configuration
            isRMEnable = FeatureConfig.getInstance().isEnabled(R.bool.enable_scan_rm);
            Log.i("OnBoarding", "isScanRMEnabled: read from resource -> {}", isRMEnable);
            return isRMEnable;
        }
    }

    /**
     * Tablets always get false. Otherwise the resource supplies the default, and a loaded
     * organization overrides it and is cached for later. Without an organization a cached Boolean
     * is used, and a stored value that is not Boolean is ignored.
     */
    public static boolean isSelfSignUpEnabled(Context context) {
        boolean isTable = DeepLinkUtil.isTablet();
        Log.d("OnBoarding", "isSelfSignUpEnabled: show site name -> {}", isTable);
        if (isTable) {
            return false;
        }

        boolean cached = CommonHelper.isBoolResourceEnabled("enable_self_sign_up");
        if (SessionManager.getInstance().getGroupManager().hasGroup()) {
            cached = SessionManager.getInstance().getGroupManager().getOrganization().isClientSelfSignupEnabled();
            PreferenceHelper.put(context, "enable_self_sign_up", cached);
        } else if (PreferenceHelper.contains(context, "enable_self_sign_up")) {
            Object value = PreferenceHelper.get(context, "enable_self_sign_up", cached);
            if (value instanceof Boolean) {
                cached = (Boolean) value;
            }
        }
        Log.d("OnBoarding", "isSelfSignUpEnabled(), return {}", cached);
        return cached;
    }
}
