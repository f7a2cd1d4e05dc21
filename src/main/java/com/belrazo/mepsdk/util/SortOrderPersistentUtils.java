/*
 * Keeps per-user sort orders, as a map from user id to UserOrders, in one JSON file in the app's
 * cache directory. Each public call reads the whole file through loadSortOrders, changes the map
 * and, for writes, rewrites the whole file through saveSortOrders. Android may clear cache
 * storage, so stored orders can vanish and readers must cope with a missing entry.
 */
package com.belrazo.mepsdk.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class SortOrderPersistentUtils {
    /**
     * Serialises the full map with Gson and overwrites the file, since FileWriter truncates it;
     * I/O errors are only printed, so callers are not told of a failed write. The writer is closed
     * in the finally block even when writing fails.
     */
    private static void saveSortOrders(Map<String, UserOrders> sortOrders) {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();

        FileWriter writer = null;
        try {
            File orderFile = new File(AppResources.getAppContext().getCacheDir(),
                    "sort_order.json");
            if (!orderFile.exists()) {
                orderFile.createNewFile();
            }

            String content = gson.toJson(sortOrders);
            writer = new FileWriter(orderFile);
            writer.write(content);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null both for an empty user id and for a user with no stored orders.
     */
    public static UserOrders getUserOrder(String userId) {
        if (TextUtils.isEmpty(userId)) {
            Log.e("SortOrderPersistentUtils", "getUserOrder: invalid user id!");
            return null;
        }

        Map<String, UserOrders> sortOrders = loadSortOrders();
        if (sortOrders != null) {
            return sortOrders.get(userId);
        }

        return null;
    }

    /**
     * Never returns null: a missing file, a read error, malformed JSON or a file holding JSON null
     * all give a new empty HashMap.
     */
    private static Map<String, UserOrders> loadSortOrders() {
        File orderFile = new File(AppResources.getAppContext().getCacheDir(),
                "sort_order.json");
        Map<String, UserOrders> sortOrders = null;
        if (orderFile.exists()) {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            try (FileReader reader = new FileReader(orderFile)) {
                Type type = new TypeToken<Map<String, UserOrders>>() {
                }.getType();
                sortOrders = gson.fromJson(reader, type);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
            }
        }

        if (sortOrders == null) {
            sortOrders = new HashMap<>();
        }

        return sortOrders;
    }

    /**
     * Unlike getUserOrder, an empty id throws here. The file is rewritten only when an entry was
     * actually removed.
     */
    public static void removeUserOrder(String userId) {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("Invalid user id");
        }

        Map<String, UserOrders> sortOrders = loadSortOrders();
        boolean removed = sortOrders != null && sortOrders.remove(userId) != null;
        Log.d("SortOrderPersistentUtils", "removeUserOrder: removed={}", removed);
        if (removed) {
            saveSortOrders(sortOrders);
        }
    }

    public static void saveUserOrder(String userId, String binderId, UserOrders.Order order) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(binderId)) {
            throw new IllegalArgumentException("Invalid user id or binder id");
        }

        Map<String, UserOrders> sortOrders = loadSortOrders();
        // The loaded map is never null, so the lookup needs no guard; a first-time user gets a new
        // UserOrders in the map before the order is recorded.
        UserOrders userOrders = sortOrders.get(userId);
        if (userOrders == null) {
            userOrders = new UserOrders();
            sortOrders.put(userId, userOrders);
        }
        userOrders.addOrder(binderId, order);
        saveSortOrders(sortOrders);
    }
}
