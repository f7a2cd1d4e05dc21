/*
 * Builds quick links from two sources: cards in feed posts and a JSON list stored in the
 * organisation's tags. Feed loads go through FeedManager, turn each feed item into links with
 * toQuickLinks and drop app links not meant for Android before calling back; getLocalQuickLinks
 * parses the tag with Gson and also filters by a flag mask. Neither path sorts, so callers order
 * the result with getComparator.
 */
package com.belrazo.mepsdk.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.core.FeedManager;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickLinksUtil {
    private static final String TAG = "QuickLinksUtil";

    /**
     * Sorts by ascending sort order; on a tie, links that both carry a feed id put the newer
     * creation time first. Any other tie, including one link with a feed id and one without,
     * compares equal, so a stable sort keeps their input order.
     */
    private static final Comparator<QuickLinkData> QUICK_LINK_COMPARATOR = new Comparator<QuickLinkData>() {
        @Override
        public int compare(QuickLinkData o1, QuickLinkData o2) {
            if (o1.getSortOrder() > o2.getSortOrder()) {
                return 1;
            } else if (o1.getSortOrder() < o2.getSortOrder()) {
                return -1;
            } else if (!TextUtils.isEmpty(o1.getFeedId())
                    && !TextUtils.isEmpty(o2.getFeedId())) {
                if (o1.getCreatedTime() > o2.getCreatedTime()) {
                    return -1;
                } else if (o1.getCreatedTime() < o2.getCreatedTime()) {
                    return 1;
                }
            }
            return 0;
        }
    };

    /**
     * Loads the feeds of one binder; loadAllQuickLinks is the same flow over all feeds. With no
     * feed manager nothing is loaded and the callback is never called.
     */
    public static void loadQuickLinks(UserBinder binder, Callback<List<QuickLinkData>> callback) {
        FeedManager feedManager = SessionManager.getInstance().getFeedManager();
        if (feedManager != null) {
            feedManager.loadFeeds(binder, new Callback<List<FeedItem>>() {
                @Override
                public void onCompleted(List<FeedItem> feedItems) {
                    // Items that are not quicklink cards give null from toQuickLinks and are
                    // skipped; a null feed list yields an empty result rather than an error.
                    List<QuickLinkData> quickLinks = new ArrayList<>(3);
                    if (feedItems != null) {
                        for (FeedItem feedItem : feedItems) {
                            List<QuickLinkData> feedItemQuickLinks = toQuickLinks(feedItem);
                            if (feedItemQuickLinks != null && !feedItemQuickLinks.isEmpty()) {
                                quickLinks.addAll(feedItemQuickLinks);
                            }
                        }
                    }
                    removeOtherPlatformLinks(quickLinks);
                    if (callback != null) {
                        callback.onCompleted(quickLinks);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    public static void loadAllQuickLinks(Callback<List<QuickLinkData>> callback) {
        FeedManager feedManager = SessionManager.getInstance().getFeedManager();
        if (feedManager != null) {
            feedManager.loadAllFeeds(new Callback<List<FeedItem>>() {
                @Override
                public void onCompleted(List<FeedItem> feedItems) {
                    List<QuickLinkData> quickLinks = new ArrayList<>(3);
                    if (feedItems != null) {
                        for (FeedItem feedItem : feedItems) {
                            List<QuickLinkData> feedItemQuickLinks = toQuickLinks(feedItem);
                            if (feedItemQuickLinks != null && !feedItemQuickLinks.isEmpty()) {
                                quickLinks.addAll(feedItemQuickLinks);
                            }
                        }
                    }
                    removeOtherPlatformLinks(quickLinks);
                    if (callback != null) {
                        callback.onCompleted(quickLinks);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Keeps a link only if its flag bits overlap the mask; null entries are kept. Example: mask
     * 0b10 keeps flags 0b011 and removes 0b001; a mask of 0 removes every non-null link.
     */
    private static void filterByFlags(List<QuickLinkData> quickLinks, int flags) {
        if (quickLinks != null) {
            Iterator<QuickLinkData> iterator = quickLinks.iterator();
            while (iterator.hasNext()) {
                QuickLinkData data = iterator.next();
                if (data != null && (data.getFlags() & flags) == 0) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Removes only links of type "app" whose platform list is present and lacks "android"; other
     * types, null entries and links with no platform list stay. The list is changed in place, so
     * it must be mutable.
     */
    public static void removeOtherPlatformLinks(List<QuickLinkData> quickLinks) {
        if (quickLinks != null) {
            Iterator<QuickLinkData> iterator = quickLinks.iterator();
            while (iterator.hasNext()) {
                QuickLinkData data = iterator.next();
                if (data != null && "app".equals(data.getType())) {
                    List<String> platforms = data.getPlatforms();
                    if (platforms != null && !platforms.contains("android")) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public static Comparator<QuickLinkData> getComparator() {
        return QUICK_LINK_COMPARATOR;
    }

    /**
     * Chooses the client or internal tag by whether the current user is a client user, parses it
     * as a JSON array of QuickLinkData, then applies the platform filter before the flag filter. A
     * missing tag, empty text or a parse failure, including JSON that is not an array, gives the
     * immutable empty list, while success gives a new mutable list.
     */
    public static List<QuickLinkData> getLocalQuickLinks(int flags) {
        JSONObject orgTags = MyProfileInteractorImpl.getInstance().getOrgTags();
        String key = MyProfileInteractorImpl.getInstance()
                .getCurrentUser().isClientUser() ? "Quick_Links_Client" : "Quick_Links_Internal";
        if (orgTags != null) {
            String json = orgTags.optString(key, "");
            if (!TextUtils.isEmpty(json)) {
                JsonParser jsonParser = new JsonParser();
                try {
                    JsonElement json_element = jsonParser.parse(json);
                    JsonArray json_array = json_element.getAsJsonArray();
                    Gson gson = new Gson();
                    List<QuickLinkData> quickLinks = new ArrayList<>();
                    for(JsonElement e : json_array) {
                        // Unlike toQuickLinks, a JSON null element is added as null here; both
                        // filters leave null entries in place.
                        QuickLinkData data = gson.fromJson(e, QuickLinkData.class);
                        quickLinks.add(data);
                    }
                    removeOtherPlatformLinks(quickLinks);
                    filterByFlags(quickLinks, flags);
                    return quickLinks;

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        return Collections.emptyList();
    }

    /**
     * Same test as removeOtherPlatformLinks as a predicate: true for null, for non-app links and
     * for app links without a platform list, otherwise whether the list names "android".
     */
    public static boolean isAndroidLink(QuickLinkData quickLinkData) {
        if (quickLinkData != null && "app".equals(quickLinkData.getType())) {
            List<String> platforms = quickLinkData.getPlatforms();
            if (platforms != null) {
                return platforms.contains("android");
            }
        }
        return true;
    }

    /**
     * Reads the post's rich text as JSON, takes its "card" object and, only when its type is
     * "quicklink", parses the card's "data" value as a JSON array of links. Returns null for a
     * null feed item, post or rich text, for any other card, and on any parse error; an empty data
     * array gives an empty list.
     */
    public static List<QuickLinkData> toQuickLinks(FeedItem feedItem) {
        if (feedItem == null) {
            Log.w(TAG, "toQuickLink: invalid feed!");
            return null;
        }
        PostEntity entity = feedItem.getBoardComment();
        if (entity == null) {
            Log.w(TAG, "toQuickLink: invalid comment!");
            return null;
        }
        String richText = entity.getRichText();
        Log.d(TAG, "toQuickLink: richText={}", richText);
        if (TextUtils.isEmpty(richText)) {
            Log.w(TAG, "toQuickLink: invalid rich text");
            return null;
        }
        try {
            JSONObject json = new JSONObject(richText);
            json = json.optJSONObject("card");
            Log.d(TAG, "toQuickLink: card={}", json);
            if (json != null && "quicklink".equals(json.optString("type"))) {
                JsonParser jsonParser = new JsonParser();
                try {
                    JsonElement json_element = jsonParser.parse(json.optString("data"));
                    JsonArray json_array = json_element.getAsJsonArray();
                    Gson gson = new Gson();
                    List<QuickLinkData> quickLinks = new ArrayList<>();
                    for (JsonElement e : json_array) {
                        QuickLinkData data = gson.fromJson(e, QuickLinkData.class);
                        // Gson gives null for a JSON null element, which is skipped rather than
                        // stamped.
                        if (data == null) {
                            continue;
                        }
                        // Each link is tagged with the feed item it came from; feed id and
                        // creation time are what the comparator uses to break ties.
                        data.setBinderId(feedItem.getBinderId());
                        data.setFeedId(feedItem.getId());
                        data.setCreatedTime(feedItem.getCreatedTime());
                        data.setSource(1);
                        quickLinks.add(data);
                    }
                    return quickLinks;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
