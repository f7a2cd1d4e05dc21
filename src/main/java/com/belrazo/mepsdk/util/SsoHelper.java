/*
 * Converts SSO identity-provider options to and from a JSON array of title, url and type entries,
 * and checks whether a local provider is configured. toJson writes the form that parseSsoOptions
 * reads back; isSsoEnabled reads that stored form from preferences on phones, while tablets read
 * the organisation settings directly.
 */
package com.belrazo.mepsdk.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.SsoOptions;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.core.SessionManager;
import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.link.DeepLinkUtil;

public class SsoHelper {
    /**
     * Writes one type-3 entry with the normal name and id when the normal name is non-empty and
     * equals the local name; otherwise a type-2 entry for the normal provider and a type-1 entry
     * for the local one, each only when its id is non-empty. Exceptions, including from a null
     * options argument, are swallowed and whatever was built is returned, "[]" if nothing.
     */
    public static String toJson(SsoOptions options) {
        JSONArray jsonArray = new JSONArray();
        try {
            if (!TextUtils.isEmpty(options.normalIdName) && options.normalIdName.equals(options.localIdName)) {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("title", options.normalIdName);
                jsonObject1.put("url", options.normalIdpId);
                jsonObject1.put("type", 3);
                jsonArray.put(jsonObject1);
            } else {
                if (!TextUtils.isEmpty(options.normalIdpId)) {
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("title", options.normalIdName);
                    jsonObject1.put("url", options.normalIdpId);
                    jsonObject1.put("type", 2);
                    jsonArray.put(jsonObject1);
                }
                if (!TextUtils.isEmpty(options.localIdpId)) {
                    JSONObject jsonObject2 = new JSONObject();
                    jsonObject2.put("title", options.localIdName);
                    jsonObject2.put("url", options.localIdpId);
                    jsonObject2
                            .put("type", 1);
                    jsonArray.put(jsonObject2);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonArray.toString();
    }

    public static boolean isSsoEnabled() {
        SsoOptions options;
        // On tablets the stored preference is not consulted at all.
        if (DeepLinkUtil.isTablet()) {
            return !TextUtils.isEmpty(SessionManager.getInstance().getGroupManager().getOrgSettings().localIdpId);
        }
        options = new SsoOptions();
        String json = (String) PreferenceHelper
                .get(AppResources.getAppContext(),
                        "moxo_idps", "");
        if (!TextUtils.isEmpty(json)) {
            options = parseSsoOptions(json);
        }
        Log.i("SSOHelper", "readLocalSsoOptions(), {}", options);
        return !TextUtils.isEmpty(options.localIdpId);
    }

    /**
     * Reads entries in order, so a later entry of a type overwrites an earlier one; type 3 fills
     * both slots and unknown types are ignored. Type-2 values go to the constructor first and
     * type-1 values second. Example: one entry with type 3, title T and url U gives T and U in
     * both slots. Empty input or invalid JSON gives the default SsoOptions.
     */
    public static SsoOptions parseSsoOptions(String json) {
        String type1Title = null;
        String type1Url = null;
        String type2Title = null;
        String type2Url = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // The null fallback leaves a missing title or url as null.
                    String title = jsonObject.optString("title", null);
                    String url = jsonObject.optString("url", null);
                    int type = jsonObject.optInt("type", 0);
                    switch (type) {
                        case 1:
                            type1Title = title;
                            type1Url = url;
                            break;
                        case 2:
                            type2Title = title;
                            type2Url = url;
                            break;
                        case 3:
                            type1Title = type2Title = title;
                            type1Url = type2Url = url;
                            break;
                    }
                }

                return new SsoOptions(type2Title, type2Url, type1Title, type1Url);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return new SsoOptions();
    }
}
