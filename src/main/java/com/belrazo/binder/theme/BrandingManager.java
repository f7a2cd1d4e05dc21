/*
 * Resolves the app's branding colors, color filters and product wording from a lazily created
 * singleton. The branding getters read a localized tag from the PreferenceStore, and several fall
 * back from a dark-mode key to the plain key. Where they check them, SDK appearance colors win
 * over the tag. Tags are parsed with short #RGB support, and resource defaults fill in when
 * nothing else applies. Most getters keep their last result in a cache field, and those returning
 * a filter or drawable rebuild it only when the color changes. Wording for the {{...}}
 * placeholders comes from per-language JSON tags held in maps that are mirrored to app
 * preferences; init() must run before the getters, attachSettings() then supplies the settings
 * source, and reset() marks the wording for reload by the next applyWording().
 */
package com.belrazo.binder.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.BrandingInteractor;
import com.belrazo.binder.model.interactor.PreferenceStore;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.ChatClientInternal;
import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.appearance.model.Appearance;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.core.SessionManager;
import com.belrazo.util.ColorUtils;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager to keep branding colors
 */
public class BrandingManager {

    private static final String LOG_TAG = "BrandingManager";

    /**
     * Volatile so the double-checked locking in getInstance() publishes a fully constructed
     * instance to other threads.
     */
    private volatile static BrandingManager instance;

    /**
     * The default colors list.
     */
    private int defaultBrandingColor;
    /**
     * Like defaultBrandingColor above, each default is filled from color resources by init() and
     * stays 0 until then; these are used when no tag, appearance color or custom branding applies.
     */
    private int defaultFgColor;
    private int defaultMeetColor;
    private int defaultFavoriteColor;
    private int defaultNavBgColor;
    private int defaultMeetNavBgColor;
    private int defaultNavFgColor;
    private int defaultMeetFgColor;

    /**
     * The cached colors.
     */
    private int brandingFilterColorCache;
    /**
     * Last color the branding drawable was drawn with. It is kept apart from brandingColorCache so
     * that getBrandingDrawable() redraws only on its own changes and getBrandingColor() persists
     * only on its own.
     */
    private int brandingColorCache2;
    private int fgFilterColorCache;
    private int meetFilterColorCache;
    private int meetFgFilterColorCache;
    private int favoriteColorCache;
    private int meetColorCache;
    private int navBgColorCache;
    private int meetNavBgColorCache;
    private int navFgColorCache;
    private int navFgFilterColorCache;
    /**
     * Chat bubble backgrounds start as the light-mode resources from the constructor and are
     * overwritten only when a tag parses; an unparsable tag keeps the previous value.
     */
    private int incomingBgColor;
    private int outgoingBgColor;
    private int meetFgColorCache;

    /**
     * Built once in the constructor from resource colors, so these filters do not follow later
     * theme or branding changes.
     */
    private ColorFilter grey60Filter;
    private ColorFilter grey40Filter;
    private ColorFilter disabledGreyFilter;
    private ColorFilter favoriteColorFilter;

    private ColorFilter brandingColorFilter;
    private ColorFilter fgColorFilter;
    private ColorFilter meetColorFilter;
    private ColorFilter meetFgColorFilter;
    private ColorFilter navFgColorFilter;
    private Drawable brandingDrawable;
    /**
     * fgColorCache and brandingColorCache hold the last results of getBrandingFgColor() and
     * getBrandingColor(). An unparsable tag returns this stored value, which is 0 before any color
     * was resolved.
     */
    private int fgColorCache;
    private int brandingColorCache;

    /**
     * Raw JSON tag values last parsed into the matching wording maps; a load re-parses only when
     * the tag differs from the remembered value or wordingDirty is set.
     */
    private String binderWordingTag;
    private String bindersWordingTag;
    private String meetWordingTag;
    private String meetingWordingTag;
    private String brandName;
    private String binderTerm;
    private String bindersTerm;
    private String meetTerm;
    private String meetingTerm;
    private String languageKey;
    /**
     * Each map goes from a language key, matched against languageKey, to the wording for that
     * language; the load methods mirror them to app preferences under the PREF_KEY_WORDING_* keys.
     */
    private Map<String, String> binderWording;
    private Map<String, String> bindersWording;
    private Map<String, String> meetWording;
    private Map<String, String> meetingWording;
    private PreferenceStore settings;
    /**
     * Set only by reset(); applyWording() then reloads all wording once and clears the flag.
     */
    private boolean wordingDirty;
    /**
     * Read from resource flags in init(). Offline branding makes every tag read skip settings, and
     * navbarCustomizeEnabled is what hasCustomBranding() reports when settings cannot be used.
     */
    private boolean offlineBrandingEnabled;
    private boolean navbarCustomizeEnabled;

    /**
     * Needs the application context from AppResources, so the first getInstance() must come after
     * it is available. LightingColorFilter(BLACK, c) multiplies each channel by zero and adds c,
     * so a filtered image keeps its alpha but takes the single color c; every filter in this class
     * is built that way.
     */
    private BrandingManager() {
        this.disabledGreyFilter = new LightingColorFilter(Color.BLACK, ContextCompat.getColor(
                AppResources.getAppContext(), R.color.mx_disable_grey_08));
        this.grey60Filter = new LightingColorFilter(Color.BLACK, getGrey60Color());
        this.grey40Filter = new LightingColorFilter(Color.BLACK, getGrey40Color());
        this.binderWording = new HashMap<>();
        this.bindersWording = new HashMap<>();
        this.meetWording = new HashMap<>();
        this.meetingWording = new HashMap<>();
        this.incomingBgColor = AppResources.getColor(R.color.mx_chat_feed_from_bg);
        this.outgoingBgColor = AppResources.getColor(R.color.mx_chat_feed_to_bg);
    }

    /**
     * Looks up the meet wording for the current languageKey; a missing or empty entry falls back
     * to meetTerm from resources. For example, with languageKey "fr" and the map {"en": "Call"},
     * meetTerm is returned.
     */
    private String getMeetWording() {
        String wording = meetWording.containsKey(languageKey) ? meetWording.get(languageKey) : null;
        if (TextUtils.isEmpty(wording)) {
            wording = meetTerm;
        }
        return wording;
    }

    private String getMeetingWording() {
        String wording = meetingWording.containsKey(languageKey) ? meetingWording.get(languageKey)
                : null;
        if (TextUtils.isEmpty(wording)) {
            wording = meetingTerm;
        }
        return wording;
    }

    private boolean isTabletLayout() {
        return CommonHelper.isTablet(AppResources.getAppContext());
    }

    /**
     * The W_Binder tag is read as a JSON object from language key to wording; for example
     * {"en":"Workspace","de":"Arbeitsbereich"} fills binderWording with two entries. An empty tag,
     * offline branding or missing settings leaves the current map, possibly restored from
     * preferences, in place.
     */
    private void loadBinderWording() {
        String tagValue = null;
        if (!offlineBrandingEnabled) {
            tagValue = settings != null ? settings.getLocalizedString("W_Binder", "") : null;
        }
        Log.d(LOG_TAG, "loadBinderWording(), tag value: {}", tagValue);
        if (!TextUtils.isEmpty(tagValue)) {
            // The tag is remembered and the map cleared before parsing, so a tag that fails to
            // parse leaves the map empty and is not parsed again until it changes or wordingDirty
            // is set.
            if (!TextUtils.equals(tagValue, binderWordingTag) || wordingDirty) {
                this.binderWordingTag = tagValue;
                binderWording.clear();
                try {
                    JSONObject wordingJson = new JSONObject(tagValue);
                    Iterator<String> it = wordingJson.keys();
                    if (it != null) {
                        while (it.hasNext()) {
                            String key = it.next();
                            String wording = wordingJson.optString(key);
                            binderWording.put(key, wording);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Written back whenever the map holds anything, even if unchanged, so restoreWording() can
        // rebuild it on the next start before settings are attached.
        if (!binderWording.isEmpty()) {
            JSONObject json = new JSONObject(binderWording);
            AppResources.getAppPreferences().putString("PREF_KEY_WORDING_BINDER", json.toString());
        }
    }

    /**
     * Same flow as loadBinderWording() for the W_Binders tag, the bindersWording map and
     * PREF_KEY_WORDING_BINDERS.
     */
    private void loadBindersWording() {
        String tagValue = null;
        if (!offlineBrandingEnabled) {
            tagValue = settings != null ? settings.getLocalizedString("W_Binders", "") : null;
        }
        Log.d(LOG_TAG, "loadBindersWording(), tag value: {}", tagValue);
        if (!TextUtils.isEmpty(tagValue)) {
            if (!TextUtils.equals(tagValue, bindersWordingTag) || wordingDirty) {
                this.bindersWordingTag = tagValue;
                bindersWording.clear();
                try {
                    JSONObject wordingJson = new JSONObject(tagValue);
                    Iterator<String> it = wordingJson.keys();
                    if (it != null) {
                        while (it.hasNext()) {
                            String key = it.next();
                            String wording = wordingJson.optString(key);
                            bindersWording.put(key, wording);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!bindersWording.isEmpty()) {
            JSONObject json = new JSONObject(bindersWording);
            AppResources.getAppPreferences().putString("PREF_KEY_WORDING_BINDERS", json.toString());
        }
    }

    /**
     * Called from attachSettings() and, after reset(), from applyWording(); it does not touch
     * wordingDirty itself.
     */
    private void loadWording() {
        loadBinderWording();
        loadBindersWording();
        loadMeetWording();
        loadMeetingWording();
    }

    /**
     * Same flow as loadBinderWording() for the W_Meet tag, the meetWording map and
     * PREF_KEY_WORDING_MEET.
     */
    private void loadMeetWording() {
        String tagValue = null;
        if (!offlineBrandingEnabled) {
            tagValue = settings != null ? settings.getLocalizedString("W_Meet", "") : null;
        }
        Log.d(LOG_TAG, "loadMeetWording(), tag value: {}", tagValue);
        if (!TextUtils.isEmpty(tagValue)) {
            if (!TextUtils.equals(tagValue, meetWordingTag) || wordingDirty) {
                this.meetWordingTag = tagValue;
                meetWording.clear();
                try {
                    JSONObject wordingJson = new JSONObject(tagValue);
                    Iterator<String> it = wordingJson.keys();
                    if (it != null) {
                        while (it.hasNext()) {
                            String key = it.next();
                            String wording = wordingJson.optString(key);
                            meetWording.put(key, wording);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!meetWording.isEmpty()) {
            JSONObject json = new JSONObject(meetWording);
            AppResources.getAppPreferences().putString("PREF_KEY_WORDING_MEET", json.toString());
        }
    }

    /**
     * Same flow as loadBinderWording() for the W_Meeting tag, the meetingWording map and
     * PREF_KEY_WORDING_MEETING.
     */
    private void loadMeetingWording() {
        String tagValue = null;
        if (!offlineBrandingEnabled) {
            tagValue = settings != null ? settings.getLocalizedString("W_Meeting", "") : null;
        }
        Log.d(LOG_TAG, "loadMeetingWording(), tag value: {}", tagValue);
        if (!TextUtils.isEmpty(tagValue)) {
            if (!TextUtils.equals(tagValue, meetingWordingTag) || wordingDirty) {
                this.meetingWordingTag = tagValue;
                meetingWording.clear();
                try {
                    JSONObject wordingJson = new JSONObject(tagValue);
                    Iterator<String> it = wordingJson.keys();
                    if (it != null) {
                        while (it.hasNext()) {
                            String key = it.next();
                            String wording = wordingJson.optString(key);
                            meetingWording.put(key, wording);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!meetingWording.isEmpty()) {
            JSONObject json = new JSONObject(meetingWording);
            AppResources.getAppPreferences().putString("PREF_KEY_WORDING_MEETING", json.toString());
        }
    }

    /**
     * Run from init() to fill the maps from the JSON saved by the load methods, before any
     * settings source exists.
     */
    private void restoreWording() {
        readWordingFromPrefs("PREF_KEY_WORDING_BINDER", binderWording);
        readWordingFromPrefs("PREF_KEY_WORDING_BINDERS", bindersWording);
        readWordingFromPrefs("PREF_KEY_WORDING_MEET", meetWording);
        readWordingFromPrefs("PREF_KEY_WORDING_MEETING", meetingWording);
    }

    /**
     * Expands the short #RGB form by doubling each digit, so "#1a3" becomes "#11aa33". Other
     * strings go straight to Color.parseColor, which takes forms like #RRGGBB and #AARRGGBB.
     * Anything it rejects with IllegalArgumentException is logged and replaced by def, which
     * callers set to their last cached color or a resource default.
     */
    private int parseColorOrDefault(String color, int def) {
        int value;
        try {
            if (!StringHelper.isEmpty(color) && color.startsWith("#") && color.length() == 4) {
                value = Color.parseColor(new StringBuffer().append("#").append(color.substring(1, 2)).append(color.substring(1, 2)).append(color.substring(2, 3)).append(color.substring(2, 3)).append(color.substring(3, 4)).append(color.substring(3, 4)).toString());
            } else {
                value = Color.parseColor(color);
            }
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "parseColor: unknownColor {}", color, e);
            value = def;
        }
        return value;
    }

    /**
     * Adds the saved entries to the given map without clearing it first, so restored values
     * overwrite matching keys and keep the others. A malformed saved value is logged, and entries
     * put before the failing key stay in the map.
     */
    private void readWordingFromPrefs(String key, Map<String, String> wording) {
        if (wording != null) {
            String wordingStr = AppResources.getAppPreferences().getString(key);
            if (!TextUtils.isEmpty(wordingStr)) {
                try {
                    JSONObject wordingJson = new JSONObject(wordingStr);
                    Iterator<String> it = wordingJson.keys();
                    while (it.hasNext()) {
                        String local = it.next();
                        String value = wordingJson.getString(local);
                        wording.put(local, value);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "readWording error for key {}", key, e);
                }
            }
        }
    }

    /**
     * Default branding applies when offline branding is on, or on a tablet layout while
     * ChatClientInternal reports not linked; in that case the color getters below skip the
     * settings tags.
     */
    private boolean useDefaultBranding() {
        return offlineBrandingEnabled || (isTabletLayout() && !ChatClientInternal.isLinked());
    }

    /**
     * Same lookup as getMeetWording() over binderWording, with binderTerm as the fallback.
     */
    private String getBinderWording() {
        String wording = binderWording.containsKey(languageKey) ? binderWording.get(languageKey)
                : null;
        if (TextUtils.isEmpty(wording)) {
            wording = binderTerm;
        }
        return wording;
    }

    /**
     * Same lookup over bindersWording, with bindersTerm as the fallback.
     */
    private String getBindersWording() {
        String wording = bindersWording.containsKey(languageKey)
                ? bindersWording.get(languageKey) : null;
        if (TextUtils.isEmpty(wording)) {
            wording = bindersTerm;
        }
        return wording;
    }

    /**
     * Asks the client delegate's AppearanceManager for the chat or meet navigation color picked by
     * the slot. -1 means no appearance color: it is returned when there is no delegate, and
     * callers compare against -1 to decide whether the appearance wins. Each call fetches both
     * appearances anew, and callers call it once to test and again to take the value.
     */
    private int getAppearanceColor(NavColorSlot navColorSlot) {
        ChatClientDelegate delegate = ChatClient.getClientDelegate();
        if (delegate != null) {
            AppearanceManager appearanceManager = delegate.getAppearanceManager();
            Appearance chatAppearance = appearanceManager.getChatAppearance();
            Appearance meetAppearance = appearanceManager.getMeetAppearance();
            switch (navColorSlot) {
                case CHAT_NAV_BG:
                    return chatAppearance.getNavBackgroundColor();
                case CHAT_NAV_FG:
                    return chatAppearance.getNavForegroundColor();
                case MEET_NAV_FG:
                    return meetAppearance.getNavForegroundColor();
                case MEET_NAV_BG:
                    return meetAppearance.getNavBackgroundColor();
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * The address of the org's "powered by" logo on the base domain, or "" when the org has none.
     */
    public String getLogoUrl() {
        String path = SessionManager.getInstance().getGroupManager().getOrganization().getWhiteLogoPoweredBy();
        String domain = ChatClientDelegateImpl.getInstance().getBaseDomain();
        return TextUtils.isEmpty(path) || TextUtils.isEmpty(domain) ? "" : "https://" + domain + path;
    }

    /**
     * Reads the org (again when stale) and completes with getLogoUrl().
     */
    public void fetchLogoUrl(final BaseEntity.EntityCallback callback) {
        // The callback fires after the refresh in both branches. getLogoUrl() is evaluated at that
        // point, so it reads the org as the refresh left it, and the entity argument passed on is
        // null each time.
        SessionManager.getInstance().getGroupManager().refreshGroupIfStale(new Callback<GroupEntity>() {
            @Override
            public void onCompleted(GroupEntity group) {
                callback.onCompleted(null, getLogoUrl());
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(null, errorCode, message);
            }
        });
    }

    /**
     * Double-checked locking: the unsynchronized check keeps the common path lock-free, and the
     * second check inside the lock stops two threads from both constructing an instance.
     */
    public static BrandingManager getInstance() {
        if (instance == null) {
            synchronized (BrandingManager.class) {
                if (instance == null) {
                    instance = new BrandingManager();
                }
            }
        }
        return instance;
    }

    public int getNavBgColor() {
        String tagValue = null;
        boolean useDefaultBranding = useDefaultBranding();
        boolean isDarkMode = CommonHelper.isNightMode(AppResources.getAppContext());
        // Dark mode reads the dark key first and falls back to the plain B_Branding_Color key when
        // that is empty; the read is skipped under default branding, and without settings the tag
        // stays null.
        String tagKey = isDarkMode ? "B_Branding_Color_Dark_Mode" : "B_Branding_Color";
        if (!useDefaultBranding) {
            tagValue = settings != null ? settings.getLocalizedString(tagKey, "") : null;
            if (isDarkMode && TextUtils.isEmpty(tagValue)) {
                tagValue = settings != null ? settings.getLocalizedString("B_Branding_Color", "")
                        : null;
            }
        }
        Log.d(LOG_TAG, "getNavBgColor(), tag value: {}", tagValue);
        int color;
        if (!hasCustomBranding()) {
            color = defaultNavBgColor;
        } else {
            // Precedence: no custom branding gives the resource default. Otherwise a chat
            // appearance color wins over the tag, and an empty tag falls through to
            // getBrandingColor(), which may persist the color.
            if (getAppearanceColor(NavColorSlot.CHAT_NAV_BG) != -1) {
                color = getAppearanceColor(NavColorSlot.CHAT_NAV_BG);
                Log.d(LOG_TAG, "getBrandingColor(), customize value: {}", tagValue);
            } else {
                if (TextUtils.isEmpty(tagValue)) {
                    color = getBrandingColor();
                } else {
                    // For a tag "#036", parseColorOrDefault gives 0xFF003366; an unparsable tag
                    // falls back to the previous navBgColorCache.
                    color = parseColorOrDefault(tagValue, navBgColorCache);
                }
            }
        }
        // The cache only serves as the fallback for the next unparsable tag; the comparison has no
        // other effect here.
        if (color != navBgColorCache) {
            navBgColorCache = color;
        }
        return navBgColorCache;
    }

    /**
     * Same precedence as getNavBgColor() for the foreground, using the B_Branding_FgColor tag,
     * which has no dark-mode variant, and getBrandingFgColor() when the tag is empty.
     */
    public int getNavFgColor() {
        String tagValue = null;
        if (!useDefaultBranding()) {
            tagValue = settings != null ? settings.getLocalizedString("B_Branding_FgColor", "")
                    : null;
        }
        Log.d(LOG_TAG, "getNavFgColor(), tag value: {}", tagValue);
        int color;
        if (!hasCustomBranding()) {
            color = defaultNavFgColor;
        } else {
            if (getAppearanceColor(NavColorSlot.CHAT_NAV_FG) != -1) {
                color = getAppearanceColor(NavColorSlot.CHAT_NAV_FG);
                Log.d(LOG_TAG, "getBrandingColor(), customize value: {}", tagValue);
            } else {
                if (TextUtils.isEmpty(tagValue)) {
                    color = getBrandingFgColor();
                } else {
                    color = parseColorOrDefault(tagValue, navFgColorCache);
                }
            }
        }

        if (color != navFgColorCache) {
            navFgColorCache = color;
        }
        return navFgColorCache;
    }

    /**
     * Unlike getNavFgColor(), the no-custom-branding case returns getBrandingFgColorFilter(),
     * which resolves from the foreground tag or defaultFgColor rather than defaultNavFgColor.
     * Otherwise the filter is rebuilt only when the resolved color differs from
     * navFgFilterColorCache.
     */
    public ColorFilter getNavFgColorFilter() {
        if (!hasCustomBranding()) {
            return getBrandingFgColorFilter();
        }
        String tagValue = null;
        if (!useDefaultBranding()) {
            tagValue = settings != null ? settings.getLocalizedString("B_Branding_FgColor", "")
                    : null;
        }
        Log.d(LOG_TAG, "getNavFgColor(), tag value: {}", tagValue);
        int color;
        if (getAppearanceColor(NavColorSlot.CHAT_NAV_FG) != -1) {
            color = getAppearanceColor(NavColorSlot.CHAT_NAV_FG);
            Log.d(LOG_TAG, "getBrandingColor(), customize value: {}", tagValue);
        } else {
            if (TextUtils.isEmpty(tagValue)) {
                color = getBrandingFgColor();
            } else {
                color = parseColorOrDefault(tagValue, navFgFilterColorCache);
            }
        }
        if (color != navFgFilterColorCache) {
            navFgFilterColorCache = color;
            navFgColorFilter = new LightingColorFilter(Color.BLACK, color);
        }
        return navFgColorFilter;
    }

    /**
     * An empty tag falls back to getBrandingColor(), but an unparsable one falls back to the
     * new_branding_color resource. Nothing is cached.
     */
    public int getNewBrandingColor() {
        boolean isDarkMode = CommonHelper.isNightMode(AppResources.getAppContext());
        String key = isDarkMode ? "B_Branding_Background_Color_Dark_Mode"
                : "B_Branding_Background_Color";
        String tagValue = null;
        // Unlike the nav getters, this ignores appearance colors and hasCustomBranding().
        if (!useDefaultBranding() && settings != null) {
            tagValue = settings.getLocalizedString(key, "");
            if (isDarkMode && TextUtils.isEmpty(tagValue)) {
                tagValue = settings.getLocalizedString("B_Branding_Background_Color", "");
            }
            Log.d(LOG_TAG, "getNewBrandingColor(), tag value: {}", tagValue);
        }

        int color;
        if (TextUtils.isEmpty(tagValue)) {
            color = getBrandingColor();
        } else {
            color = parseColorOrDefault(tagValue, AppResources.getColor(R.color.new_branding_color));
        }

        return color;
    }

    /**
     * An empty tag and an unparsable tag both end at getBrandingFgColor(); the dark-mode key falls
     * back to B_Branding_Foreground_Color, and nothing is cached.
     */
    public int getNewBrandingFgColor() {
        boolean isDarkMode = CommonHelper.isNightMode(AppResources.getAppContext());
        String key = isDarkMode ? "B_Branding_Foreground_Color_Dark_Mode"
                : "B_Branding_Foreground_Color";
        String tagValue = null;
        if (!useDefaultBranding() && settings != null) {
            tagValue = settings.getLocalizedString(key, "");
            if (isDarkMode && TextUtils.isEmpty(tagValue)) {
                tagValue = settings.getLocalizedString("B_Branding_Foreground_Color", "");
            }
            Log.d(LOG_TAG, "getNewBrandingFgColor(), tag value: {}", tagValue);
        }

        int color;
        if (TextUtils.isEmpty(tagValue)) {
            color = getBrandingFgColor();
        } else {
            color = parseColorOrDefault(tagValue, getBrandingFgColor());
        }

        return color;
    }

    /**
     * With settings in use, an empty tag returns the resource bubble color for the current mode
     * without storing it, and a parsed tag replaces outgoingBgColor. Under default branding or
     * with no settings the stored field is returned: the light resource from the constructor,
     * unless a tag parsed earlier.
     */
    public int getOutgoingBgColor() {
        boolean isDarkMode = CommonHelper.isNightMode(AppResources.getAppContext());
        String key = isDarkMode ? "B_Outgoing_Msg_BgColor_Dark_Mode" : "B_Outgoing_Msg_BgColor";
        if (!useDefaultBranding() && settings != null) {
            String tagValue = settings.getLocalizedString(key, "");
            if (isDarkMode && TextUtils.isEmpty(tagValue)) {
                tagValue = settings.getLocalizedString("B_Outgoing_Msg_BgColor", "");
            }
            Log.d(LOG_TAG, "getOutgoingBackgroundColor(), tag value: {}", tagValue);
            if (TextUtils.isEmpty(tagValue)) {
                return isDarkMode
                        ? AppResources.getColor(R.color.mx_chat_feed_to_bg_dark)
                        : AppResources.getColor(R.color.mx_chat_feed_to_bg);
            }
            outgoingBgColor = parseColorOrDefault(tagValue, outgoingBgColor);
        }
        return outgoingBgColor;
    }

    /**
     * Builds a bitmap of a filled circle in the branding color with a white outline and check
     * mark, and redraws it only when the color changes. It reads the B_Branding_Color tags
     * directly and ignores appearance colors and hasCustomBranding().
     */
    public Drawable getBrandingDrawable() {
        int color;
        String tagValue = null;
        boolean useDefaultBranding = useDefaultBranding();
        boolean isDarkMode = CommonHelper.isNightMode(AppResources.getAppContext());
        String tagKey = isDarkMode ? "B_Branding_Color_Dark_Mode" : "B_Branding_Color";
        if (!useDefaultBranding) {
            tagValue = settings != null ? settings.getLocalizedString(tagKey, "") : null;
            if (isDarkMode && TextUtils.isEmpty(tagValue)) {
                tagValue = settings != null ? settings.getLocalizedString("B_Branding_Color", "") : null;
            }
        }
        Log.d(LOG_TAG, "getBrandingColor(), tag value: {}", tagValue);
        if (TextUtils.isEmpty(tagValue)) {
            color = defaultBrandingColor;
        } else {
            color = parseColorOrDefault(tagValue, brandingColorCache2);
        }
        if (color != brandingColorCache2) {
            brandingColorCache2 = color;

            // generate the drawable: a white-outlined filled circle with a white check mark
            float density = UiUtils.getScreenDensity(AppResources.getAppContext()) / 2.0f;

            final int width = (int) (88.0f * density);
            final int height = (int) (88.0f * density);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0x00000000);
            Canvas c = new Canvas(bitmap);
            float center = density * 44.0f;
            // Truncated to a whole pixel: factor 1.5 gives exactly 66, while density 2.625 gives
            // 57.75, drawn at 57.
            float circleCenter = (int) center;
            float radius = 21.0f * density;
            float strokeWidth = 3.0f * density;

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(Color.WHITE);
            // The white ring is drawn first and the fill with the same radius is painted over it.
            // The fill therefore covers the inner half of the stroke and only the outer half
            // shows, 1.5 px wide at factor 1.
            c.drawCircle(circleCenter, circleCenter, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            c.drawCircle(circleCenter, circleCenter, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(Color.WHITE);
            float checkBottom = 53.0f * density;
            // In grid units, the check runs from (34, 42) down to the center column at 53, then up
            // to (58, 31).
            c.drawLine(density * 34.0f, density * 42.0f, center, checkBottom, paint);
            c.drawLine(center, checkBottom, density * 58.0f, density * 31.0f, paint);
            brandingDrawable = new BitmapDrawable(AppResources.getAppContext().getResources(), bitmap);
        }
        return brandingDrawable;
    }

    /**
     * Must run before the getters. It sets the feature flags and default colors, which otherwise
     * stay false and 0, loads the resource terms and restores saved wording. It does not attach
     * settings, so tag lookups yield nothing until attachSettings().
     */
    public void init() {
        offlineBrandingEnabled = FeatureConfig.getInstance().isEnabled(R.bool.enable_offline_branding);
        navbarCustomizeEnabled = FeatureConfig.getInstance().isEnabled(R.bool.enable_navbar_customize);

        // Init default colors from the resources.
        defaultBrandingColor = AppResources.getColor(R.color.mxColorPrimary);
        defaultFgColor = AppResources.getColor(R.color.mxWhite);
        defaultMeetColor = AppResources.getColor(R.color.mxColorPrimary);
        defaultMeetFgColor = AppResources.getColor(R.color.mxWhite);
        defaultFavoriteColor = AppResources.getColor(R.color.mxColorFavorite);
        defaultNavBgColor = AppResources.getColor(R.color.mxColorPrimary);
        defaultNavFgColor = AppResources.getColor(R.color.mxWhite);
        defaultMeetNavBgColor = AppResources.getColor(R.color.mxColorPrimary);
        AppResources.getColor(R.color.mxWhite);

        loadTerms();
        restoreWording();
    }

    /**
     * Installs a new BrandingInteractor as the settings source and reparses all four wording tags
     * from it. A previous source is replaced without its cleanup() being called; reset() is where
     * cleanup() happens.
     */
    public void attachSettings() {
        this.settings = new BrandingInteractor();
        loadWording();
    }

    /**
     * True when any of the four appearance slots is set, or, with settings in use, when the
     * branding color tag (dark key, then plain key) is non-empty. Under default branding or
     * without settings the answer is navbarCustomizeEnabled instead, so that flag can force the
     * custom path without any tag.
     */
    public boolean hasCustomBranding() {
        if (getAppearanceColor(NavColorSlot.CHAT_NAV_BG) != -1
                || getAppearanceColor(NavColorSlot.CHAT_NAV_FG) != -1
                || getAppearanceColor(NavColorSlot.MEET_NAV_BG) != -1
                || getAppearanceColor(NavColorSlot.MEET_NAV_FG) != -1) {
            return true;
        }
        if (!useDefaultBranding() && settings != null) {
            boolean isDarkMode = CommonHelper.isNightMode(AppResources.getAppContext());
            String key = isDarkMode ? "B_Branding_Color_Dark_Mode" : "B_Branding_Color";
            String branding = settings.getLocalizedString(key, "");
            if (isDarkMode && TextUtils.isEmpty(branding)) {
                branding = settings.getLocalizedString("B_Branding_Color", "");
            }
            Log.d(LOG_TAG, "Customize tag value: {}", branding);
            if (!TextUtils.isEmpty(branding)) {
                return true;
            }
        } else {
            return navbarCustomizeEnabled;
        }
        return false;
    }

    /**
     * Takes the app name, current language and the default binder and meet terms from app
     * resources. These are the fallbacks applyWording() uses when a wording map has no entry for
     * languageKey.
     */
    public void loadTerms() {
        this.brandName = AppResources.getAppName();
        this.languageKey = AppResources.getLanguage();
        this.binderTerm = AppResources.getString(R.string._Binder_);
        this.bindersTerm = AppResources.getString(R.string._Binders_);
        this.meetTerm = AppResources.getString(R.string._Meet_);
        this.meetingTerm = AppResources.getString(R.string._Meeting_);
    }

    /**
     * Switches the language key used for wording lookups and reloads the fallback terms from the
     * given context's resources, so a caller can pass a context configured for that language.
     * brandName is left unchanged.
     */
    public void setLanguage(String language, Context context) {
        this.languageKey = language;
        this.binderTerm = context.getString(R.string._Binder_);
        this.bindersTerm = context.getString(R.string._Binders_);
        this.meetTerm = context.getString(R.string._Meet_);
        this.meetingTerm = context.getString(R.string._Meeting_);
    }

    /**
     * Clears the settings source's state and all wording maps, and marks wording dirty so the next
     * applyWording() with a placeholder reparses every tag even if it matches the remembered one.
     * The settings field is kept, and the copies in app preferences are left as they were.
     */
    public void reset() {
        if (settings != null) {
            settings.cleanup();
        }
        binderWording.clear();
        bindersWording.clear();
        meetWording.clear();
        meetingWording.clear();
        wordingDirty = true;
    }

    /**
     * Resolves the main branding color from the tag or defaultBrandingColor, without appearance
     * colors. A change is persisted to PREF_KEY_BRANDING_COLOR as a decimal int string; for
     * example, 0xFF003366 is stored as "-16764058".
     */
    public int getBrandingColor() {
        String tagValue = null;
        boolean isDarkMode = CommonHelper.isNightMode(AppResources.getAppContext());
        String key = isDarkMode ? "B_Branding_Color_Dark_Mode" : "B_Branding_Color";
        if (!useDefaultBranding() && settings != null) {
            tagValue = settings.getLocalizedString(key, "");
            if (isDarkMode && TextUtils.isEmpty(tagValue)) {
                tagValue = settings.getLocalizedString("B_Branding_Color", "");
            }
            Log.d(LOG_TAG, "getBrandingColor(), tag value: {}", tagValue);
        }
        int color;
        if (TextUtils.isEmpty(tagValue)) {
            color = defaultBrandingColor;
        } else {
            color = parseColorOrDefault(tagValue, brandingColorCache);
        }

        if (color != brandingColorCache) {
            brandingColorCache = color;
            AppResources.getAppPreferences().putString("PREF_KEY_BRANDING_COLOR", String.valueOf(color));
        }
        return brandingColorCache;
    }

    /**
     * Same tag resolution as getBrandingColor() but with its own cache, brandingFilterColorCache,
     * so the filter is rebuilt only when this color changes and nothing is persisted.
     */
    public ColorFilter getBrandingColorFilter() {
        String tagValue = null;
        boolean isDarkMode = CommonHelper.isNightMode(AppResources.getAppContext());
        String key = isDarkMode ? "B_Branding_Color_Dark_Mode" : "B_Branding_Color";
        if (!useDefaultBranding() && settings != null) {
            tagValue = settings.getLocalizedString(key, "");
            if (isDarkMode && TextUtils.isEmpty(tagValue)) {
                tagValue = settings.getLocalizedString("B_Branding_Color", "");
            }
            Log.d(LOG_TAG, "getBrandingColorFilter(), tag value: {}", tagValue);
        }
        int color;
        if (TextUtils.isEmpty(tagValue)) {
            color = defaultBrandingColor;
        } else {
            color = parseColorOrDefault(tagValue, brandingFilterColorCache);
        }

        if (color != brandingFilterColorCache) {
            brandingFilterColorCache = color;
            brandingColorFilter = new LightingColorFilter(Color.BLACK, color);
        }

        return brandingColorFilter;
    }

    /**
     * The foreground tag has no dark-mode key. An empty tag gives defaultFgColor, and an
     * unparsable one keeps fgColorCache.
     */
    public int getBrandingFgColor() {
        String tagValue = null;
        if (!useDefaultBranding() && settings != null) {
            tagValue = settings.getLocalizedString("B_Branding_FgColor", "");
            Log.d(LOG_TAG, "getBrandingForegroundColor(), tag value: {}", tagValue);
        }

        int color;
        if (TextUtils.isEmpty(tagValue)) {
            color = defaultFgColor;
        } else {
            color = parseColorOrDefault(tagValue, fgColorCache);
        }

        if (color != fgColorCache) {
            fgColorCache = color;
        }
        return fgColorCache;
    }

    /**
     * Same resolution as getBrandingFgColor(), rebuilding fgColorFilter only when the color moves
     * away from fgFilterColorCache.
     */
    public ColorFilter getBrandingFgColorFilter() {
        String tagValue = null;
        if (!useDefaultBranding()) {
            tagValue = settings != null ? settings.getLocalizedString("B_Branding_FgColor", "")
                    : null;
        }
        Log.d(LOG_TAG, "getBrandingForegroundColor(), tag value: {}", tagValue);
        int color;
        if (TextUtils.isEmpty(tagValue)) {
            color = defaultFgColor;
        } else {
            color = parseColorOrDefault(tagValue, fgFilterColorCache);
        }

        if (color != fgFilterColorCache) {
            fgFilterColorCache = color;
            fgColorFilter = new LightingColorFilter(Color.BLACK, color);
        }

        return fgColorFilter;
    }

    /**
     * Replaces the {{Binder}}, {{Binders}}, {{Meet}}, {{Meeting}} and {{Belrazo}} placeholders.
     * Text without "{{" is returned as is without touching the wording state. content must not be
     * null.
     */
    public String applyWording(String content) {
        // The "{{" check lets plain text skip both the reload and the five replacements.
        // "{{Binder}}" is not a substring of "{{Binders}}" because of the closing braces, so the
        // order between those two replacements does not matter. Example: with languageKey "en" and
        // bindersWording {"en":"Workspaces"}, "Open {{Binders}}" becomes "Open Workspaces".
        if (content.indexOf("{{") > -1) {
            if (wordingDirty) {
                loadWording();
                wordingDirty = false;
            }
            return content.replace("{{Binder}}", getBinderWording())
                    .replace("{{Binders}}", getBindersWording())
                    .replace("{{Meet}}", getMeetWording())
                    .replace("{{Meeting}}", getMeetingWording())
                    .replace("{{Belrazo}}", brandName);
        } else {
            return content;
        }
    }

    /**
     * Reads with a null default, so only a missing value gives "Client"; an empty string from
     * settings is returned as it is.
     */
    public String getClientTerm() {
        String tagValue = null;
        if (!offlineBrandingEnabled) {
            if (settings != null) {
                tagValue = settings.getLocalizedString("B_Term_Set_Client", null);
                Log.d(LOG_TAG, "getClientTerm(), tag value: {}", tagValue);
            }
        }
        return tagValue != null ? tagValue : "Client";
    }

    public int getGrey60Color() {
        return ContextCompat.getColor(AppResources.getAppContext(), R.color.mxGrey60);
    }

    public ColorFilter getGrey60Filter() {
        return grey60Filter;
    }

    public int getDisabledGreyColor() {
        return ContextCompat.getColor(AppResources.getAppContext(), R.color.mx_disable_grey_08);
    }

    public ColorFilter getDisabledGreyFilter() {
        return disabledGreyFilter;
    }

    /**
     * The favorite tag has no dark-mode key and no appearance override. The filter is rebuilt only
     * when the resolved color differs from favoriteColorCache.
     */
    public ColorFilter getFavoriteColorFilter() {
        String tagValue = null;
        if (!useDefaultBranding()) {
            tagValue = settings != null ? settings.getLocalizedString("B_Favorite_Color", "")
                    : null;
        }
        Log.d(LOG_TAG, "getFavoriteColorFilter(), tag value: {}", tagValue);

        int color;
        if (TextUtils.isEmpty(tagValue)) {
            color = defaultFavoriteColor;
        } else {
            color = parseColorOrDefault(tagValue, favoriteColorCache);
        }

        if (color != favoriteColorCache) {
            favoriteColorCache = color;
            favoriteColorFilter = new LightingColorFilter(Color.BLACK, color);
        }

        return favoriteColorFilter;
    }

    /**
     * Same flow as getOutgoingBgColor() for incoming bubbles, using the B_Incomming_Msg_BgColor
     * keys and the mx_chat_feed_from_bg resources.
     */
    public int getIncomingBgColor() {
        boolean isDarkMode = CommonHelper.isNightMode(AppResources.getAppContext());
        String key = isDarkMode ? "B_Incomming_Msg_BgColor_Dark_Mode" : "B_Incomming_Msg_BgColor";
        if (!useDefaultBranding() && settings != null) {
            String tagValue = settings.getLocalizedString(key, "");
            if (isDarkMode && TextUtils.isEmpty(tagValue)) {
                tagValue = settings.getLocalizedString("B_Incomming_Msg_BgColor", "");
            }

            Log.d(LOG_TAG, "getIncomingBackgroundColor(), tag value: {}", tagValue);
            if (TextUtils.isEmpty(tagValue)) {
                return isDarkMode
                        ? AppResources.getColor(R.color.mx_chat_feed_from_bg_dark)
                        : AppResources.getColor(R.color.mx_chat_feed_from_bg);
            }
            incomingBgColor = parseColorOrDefault(tagValue, incomingBgColor);
        }

        return incomingBgColor;
    }

    public String getInternalTerm() {
        String tagValue = null;
        if (!offlineBrandingEnabled) {
            if (settings != null) {
                tagValue = settings.getLocalizedString("B_Term_Set_Internal", null);
                Log.d(LOG_TAG, "getInternalTerm(), tag value: {}", tagValue);
            }
        }
        // Same rule as getClientTerm(): only null yields "Internal", and offline branding skips
        // settings entirely.
        return tagValue != null ? tagValue : "Internal";
    }

    /**
     * Uncached: resolves the branding tag, using defaultBrandingColor for both empty and
     * unparsable values, and returns ColorUtils.lighter(color, 0.7f) of the result.
     */
    public int getLightBrandingColor() {
        String tagValue = null;
        boolean isDarkMode = CommonHelper.isNightMode(AppResources.getAppContext());
        String key = isDarkMode ? "B_Branding_Color_Dark_Mode" : "B_Branding_Color";
        if (!useDefaultBranding()) {
            tagValue = settings != null ? settings.getLocalizedString(key, "") : null;
            if (isDarkMode && TextUtils.isEmpty(tagValue)) {
                tagValue = settings != null ? settings.getLocalizedString("B_Branding_Color", "") : null;
            }
        }
        Log.d(LOG_TAG, "getLightBrandingColorFilter(), tag value: {}", tagValue);
        int color;
        if (TextUtils.isEmpty(tagValue)) {
            color = defaultBrandingColor;
        } else {
            color = parseColorOrDefault(tagValue, defaultBrandingColor);
        }
        return ColorUtils.lighter(color, 0.7f);
    }

    public int getGrey40Color() {
        return ContextCompat.getColor(AppResources.getAppContext(), R.color.mxGrey40);
    }

    public ColorFilter getGrey40Filter() {
        return grey40Filter;
    }

    /**
     * The meet color reads the same branding tag as chat, but a meet appearance background wins
     * over it. An empty tag gives defaultMeetColor and an unparsable one keeps meetColorCache;
     * when the appearance wins, the tag is used only for logging.
     */
    public int getMeetColor() {
        String tagValue = null;
        boolean isDarkMode = CommonHelper.isNightMode(AppResources.getAppContext());
        String key = isDarkMode ? "B_Branding_Color_Dark_Mode" : "B_Branding_Color";
        if (!useDefaultBranding() && settings != null) {
            tagValue = settings.getLocalizedString(key, "");
            if (isDarkMode && TextUtils.isEmpty(tagValue)) {
                tagValue = settings.getLocalizedString("B_Branding_Color", "");
            }
            Log.d(LOG_TAG, "getMeetColor(), tag value: {}", tagValue);
        }

        int color;
        if (getAppearanceColor(NavColorSlot.MEET_NAV_BG) != -1) {
            color = getAppearanceColor(NavColorSlot.MEET_NAV_BG);
            Log.d(LOG_TAG, "getMeetColor(), customize value: {}", tagValue);
        } else {
            if (TextUtils.isEmpty(tagValue)) {
                color = defaultMeetColor;
            } else {
                color = parseColorOrDefault(tagValue, meetColorCache);
            }
        }


        if (color != meetColorCache) {
            meetColorCache = color;
        }
        return meetColorCache;
    }

    /**
     * Same resolution as getMeetColor() with its own cache, meetFilterColorCache, rebuilding
     * meetColorFilter only on change.
     */
    public ColorFilter getMeetColorFilter() {
        String tagValue = null;
        boolean isDarkMode = CommonHelper.isNightMode(AppResources.getAppContext());
        String key = isDarkMode ? "B_Branding_Color_Dark_Mode" : "B_Branding_Color";
        if (!useDefaultBranding() && settings != null) {
            tagValue = settings.getLocalizedString(key, "");
            if (isDarkMode && TextUtils.isEmpty(tagValue)) {
                tagValue = settings.getLocalizedString("B_Branding_Color", "");
            }
            Log.d(LOG_TAG, "getMeetColorFilter(), tag value: {}", tagValue);
        }

        int color;
        if (getAppearanceColor(NavColorSlot.MEET_NAV_BG) != -1) {
            color = getAppearanceColor(NavColorSlot.MEET_NAV_BG);
            Log.d(LOG_TAG, "getMeetColorFilter(), customize value: {}", tagValue);
        } else {
            if (TextUtils.isEmpty(tagValue)) {
                color = defaultMeetColor;
            } else {
                color = parseColorOrDefault(tagValue, meetFilterColorCache);
            }
        }

        if (color != meetFilterColorCache) {
            meetFilterColorCache = color;
            meetColorFilter = new LightingColorFilter(Color.BLACK, color);
        }

        return meetColorFilter;
    }

    /**
     * Meet foreground: a meet appearance foreground wins, then the B_Branding_FgColor tag, then
     * defaultMeetFgColor.
     */
    public int getMeetFgColor() {
        String tagValue = null;
        if (!useDefaultBranding() && settings != null) {
            tagValue = settings.getLocalizedString("B_Branding_FgColor", "");
            Log.d(LOG_TAG, "getMeetForegroundColor(), tag value: {}", tagValue);
        }
        int color;
        if (getAppearanceColor(NavColorSlot.MEET_NAV_FG) != -1) {
            color = getAppearanceColor(NavColorSlot.MEET_NAV_FG);
            Log.d(LOG_TAG, "getMeetForegroundColor(), customize value: {}", tagValue);
        } else {
            if (TextUtils.isEmpty(tagValue)) {
                color = defaultMeetFgColor;
            } else {
                color = parseColorOrDefault(tagValue, meetFgColorCache);
            }
        }

        if (color != meetFgColorCache) {
            meetFgColorCache = color;
        }
        return meetFgColorCache;
    }

    /**
     * Same resolution as getMeetFgColor() with its own cache, meetFgFilterColorCache, rebuilding
     * meetFgColorFilter only on change.
     */
    public ColorFilter getMeetFgColorFilter() {
        String tagValue = null;
        if (!useDefaultBranding() && settings != null) {
            tagValue = settings.getLocalizedString("B_Branding_FgColor", "");
            Log.d(LOG_TAG, "getMeetForegroundColorFilter(), tag value: {}", tagValue);
        }
        int color;
        if (getAppearanceColor(NavColorSlot.MEET_NAV_FG) != -1) {
            color = getAppearanceColor(NavColorSlot.MEET_NAV_FG);
            Log.d(LOG_TAG, "getMeetForegroundColorFilter(), customize value: {}", tagValue);
        } else {
            if (TextUtils.isEmpty(tagValue)) {
                color = defaultMeetFgColor;
            } else {
                color = parseColorOrDefault(tagValue, meetFgFilterColorCache);
            }
        }

        if (color != meetFgFilterColorCache) {
            meetFgFilterColorCache = color;
            meetFgColorFilter = new LightingColorFilter(Color.BLACK, color);
        }

        return meetFgColorFilter;
    }

    /**
     * Identical to getMeetColor() except that the empty-tag default is defaultMeetNavBgColor and
     * the cache is meetNavBgColorCache.
     */
    public int getMeetNavBgColor() {
        String tagValue = null;
        boolean isDarkMode = CommonHelper.isNightMode(AppResources.getAppContext());
        String key = isDarkMode ? "B_Branding_Color_Dark_Mode" : "B_Branding_Color";
        if (!useDefaultBranding() && settings != null) {
            tagValue = settings.getLocalizedString(key, "");
            if (isDarkMode && TextUtils.isEmpty(tagValue)) {
                tagValue = settings.getLocalizedString("B_Branding_Color", "");
            }
            Log.d(LOG_TAG, "getMeetNavBgColor(), tag value: {}", tagValue);
        }

        int color;
        if (getAppearanceColor(NavColorSlot.MEET_NAV_BG) != -1) {
            color = getAppearanceColor(NavColorSlot.MEET_NAV_BG);
            Log.d(LOG_TAG, "getMeetNavBgColor(), customize value: {}", tagValue);
        } else {
            if (TextUtils.isEmpty(tagValue)) {
                color = defaultMeetNavBgColor;
            } else {
                color = parseColorOrDefault(tagValue, meetNavBgColorCache);
            }
        }

        if (color != meetNavBgColorCache) {
            meetNavBgColorCache = color;
        }
        return meetNavBgColorCache;
    }

    /**
     * The enumeration of customizable colors in the navigation bar.
     */
    private enum NavColorSlot {
        /**
         * Each constant selects one color in getAppearanceColor(): chat or meet appearance,
         * navigation background or foreground.
         */
        CHAT_NAV_BG,
        CHAT_NAV_FG,
        MEET_NAV_BG,
        MEET_NAV_FG
    }
}
