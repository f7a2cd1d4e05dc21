package com.belrazo.isdk.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A read-only view over one JSONObject. Each getter returns the type default (0, 0.0, false or
 * null) for a null key, a missing key or a value that cannot be converted.
 */
public class JsonData {
    /**
     * The wrapped JSON object
     */
    private JSONObject json = null;

    /**
     * Set root JSON object
     *
     * @param data JSONObject
     */
    public JsonData(final JSONObject data) {
        this.json = data;
    }

    /**
     * get the double value for key element
     *
     * @param key key string type
     * @return the double type value of the above key
     */
    public double getDouble(final String key) {
        double ret = 0.0;
        if (key != null && json != null) {
            ret = json.optDouble(key, 0.0);
        }
        return ret;
    }

    /**
     * get the integers value for key element
     *
     * @param key key string type
     * @return the integers type value of the above key
     */
    public int getInt(final String key) {
        int ret = 0;
        if (key != null && json != null) {
            // optInt coerces values: "42" gives 42, and 3.9 gives 3.
            ret = json.optInt(key, 0);
        }
        return ret;
    }

    /**
     * method to get the long primitive value
     *
     * @param key Object element key
     */
    public long getLong(final String key) {
        long ret = 0l;
        if (key != null && json != null) {
            ret = json.optLong(key, 0l);
        }
        return ret;
    }

    /**
     * get the string value for key element
     *
     * @param key key string type
     * @return the string value of the above key
     */
    public String getString(final String key) {
        String ret = null;
        if (key != null && json != null) {
            // Non-string values come back as text, for example 5 becomes "5"; a missing key gives
            // null.
            ret = json.optString(key, null);
        }
        return ret;
    }

    /**
     * get the bool value for key element
     *
     * @param key key string type
     * @return the bool value of the above key
     */
    public boolean getBoolean(final String key) {
        boolean ret = false;
        if (key != null && json != null) {
            ret = json.optBoolean(key, false);
        }
        return ret;
    }

    /**
     * check whether or not the data has specified element
     *
     * @param key key string type
     * @return whether the element exists
     */
    public boolean has(final String key) {
        boolean ret = false;
        if (key != null && json != null) {
            ret = json.has(key);
        }
        return ret;
    }

    public List<String> keys() {
        if (json == null) {
            // Null, not an empty list, when no object is wrapped.
            return null;
        }

        Iterator<?> keys = json.keys();
        List<String> list = new ArrayList<>();

        while (keys.hasNext()) {
            // The cast holds because JSON object keys are always strings.
            list.add((String) keys.next());
        }

        return list;
    }

    /**
     * method to get the child object for the specified name
     *
     * @param key
     *            Object element key
     * @return child object, or null
     */
    public JsonData getObject(final String key) {
        JSONObject el = null;
        if (key != null && json != null) {
            el = json.optJSONObject(key);
        }

        if (el == null) {
            return null;
        }

        return new JsonData(el);
    }

    /**
     * method to get the object list of the specified array
     *
     * @param key Object element key
     * @return Object List
     */
    public List<JsonData> getObjectList(final String key) {
        List<JsonData> lst = new ArrayList<>();

        // Never null. Entries that are not objects are skipped, so list positions may not match
        // array indexes.
        if (key != null && json != null) {
            JSONArray array = json.optJSONArray(key);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        lst.add(new JsonData(item));
                    }
                }
            }
        }
        return lst;
    }

    /**
     * method to get the string primitive array
     *
     * @param key Object element key
     */
    public List<String> getStringList(final String key) {
        List<String> lst = new ArrayList<>();

        if (key != null && json != null) {
            JSONArray array = json.optJSONArray(key);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Every entry is kept as text, so the list length equals the array length.
                    lst.add(array.optString(i));
                }
            }
        }
        return lst;
    }
}
