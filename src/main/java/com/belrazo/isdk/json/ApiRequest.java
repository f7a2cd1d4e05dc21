package com.belrazo.isdk.json;

import android.os.Build;

import com.belrazo.isdk.util.StringUtils;

import java.lang.reflect.Array;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the JSON-structured API request.
 * The detailed message key-value pairs are dynamically constructed.
 */
public class ApiRequest {
    /**
     * Class to present JavaScript Null type.
     */
    public static final Object NULL_VALUE = new Object() {
        // Equal to itself and to null, so NULL_VALUE.equals(x) holds for a missing value; toString
        // gives the JSON literal.
        @Override
        public boolean equals(Object o) {
            return o == this || o == null;
        }

        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * The JSON request instance
     */
    private JSONObject request;
    /**
     * The request type string
     */
    private String type;
    /**
     * The object ID string
     */
    private String objectId;
    /**
     * The request ID string.
     */
    private String requestId;
    /**
     * The flag to show if request for progress report is enabled by current request.
     */
    private boolean reportProgress;

    /**
     * Constructor: to construct API request instance.
     *
     * @param type The request type string.
     */
    public ApiRequest(final String type) {
        // The type is stored as its own key from the start. Unlike setType, nothing is checked
        // here, and a null type leaves the key out, because put with a null value removes the
        // mapping.
        request = new JSONObject();
        this.type = type;
        try {
            request.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Convert a value into a form that can be stored in a JSON object.
     *
     * @param value the value to convert
     * @return the converted value, {@link JSONObject#NULL} for null, or null for unsupported objects
     */
    private static Object toJsonValue(final Object value) {
        // Null is kept as an explicit null value rather than dropped.
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof JSONArray || value instanceof JSONObject) {
            return value;
        } else if (value.equals(NULL_VALUE)) {
            return value;
        }
        try {
            if (value instanceof Collection) {
                // thrown if the collection could not be converted to JSON
                return new JSONArray((Collection) value);
            } else if (value.getClass().isArray()) {
                final JSONArray result = new JSONArray();
                // Recursing per element lets primitive arrays convert too; new int[]{1, 2} becomes
                // [1,2].
                for (int i = 0, size = Array.getLength(value); i < size; i++) {
                    result.put(toJsonValue(Array.get(value, i)));
                }
                return result;
            } else if (value instanceof Map) {
                return new JSONObject((Map) value);
            } else if (value instanceof Boolean
                    || value instanceof Byte
                    || value instanceof Character
                    || value instanceof Double
                    || value instanceof Float
                    || value instanceof Integer
                    || value instanceof Long
                    || value instanceof Short
                    || value instanceof String) {
                return value;
            } else if (value.getClass().getPackage().getName().startsWith("java.")) {
                // the value is a regular Java object, convert it to a String
                return value.toString();
            }
        } catch (Exception ignored) {
        }
        // the value is an arbitrary object, ignore it
        return null;
    }

    /**
     * Add one data item into the JSON API request.
     *
     * @param key   The key to the corresponding data item
     * @param value The value for the data item
     */
    public void putData(final String key, final Object value) {
        // The "data" object is created on first use and shared by later calls. put throws only for
        // a null key or a non-finite number; the error is printed and the entry is skipped.
        try {
            final JSONObject data;
            if (!request.has("data")) {
                data = new JSONObject();
                request.put("data", data);
            } else {
                data = request.getJSONObject("data");
            }
            // JSONObject.wrap exists from API 19 (KitKat) on; older devices use the local
            // converter instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                data.put(key, toJsonValue(value));
            } else {
                // wrap returns null for types it cannot convert, and put with null removes the
                // key, so an earlier value under that key is cleared.
                data.put(key, JSONObject.wrap(value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Add a filter to the request.
     *
     * @param filter The name of filter
     */
    public void addFilter(final String filter) {
        try {
            final JSONArray filters;
            if (!request.has("filters")) {
                filters = new JSONArray();
                request.put("filters", filters);
            } else {
                filters = request.getJSONArray("filters");
            }
            // Filters are appended in call order, and duplicates are kept.
            filters.put(filter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Put optional option field into the options of the JSON request.
     *
     * @param option The name of the specified option field
     * @param value  Its corresponding value
     */
    public void putOption(final String option, final Object value) {
        // This shares the "options" object with setReportProgress, setSilent and setSubscribe, so
        // the same key overwrites whichever was set last.
        try {
            final JSONObject options;
            if (!request.has("options")) {
                options = new JSONObject();
                request.put("options", options);
            } else {
                options = request.getJSONObject("options");
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                options.put(option, toJsonValue(value));
            } else {
                options.put(option, JSONObject.wrap(value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This comes from the field set by setRequestId, not from the JSON.
     */
    public String getRequestId() {
        return requestId;
    }

    public boolean isReportProgress() {
        return reportProgress;
    }

    @Override
    public String toString() {
        // The compact JSON text of the whole request.
        return request.toString();
    }

    /**
     * Set the request data with JSON object.
     *
     * @param data JSON object instance content were set into the "data" field of the JSON API request
     */
    public void setData(final JSONObject data) {
        try {
            // This replaces the whole "data" object and drops earlier putData entries. Later
            // putData calls write into this same object, and null removes "data".
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the request item ID.
     *
     * @param item_id The item ID string
     */
    public void setItemId(final String item_id) {
        try {
            request.put("item_id", item_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the object ID for the request.
     *
     * @param object_id The object ID string
     */
    public void setObjectId(final String object_id) {
        this.objectId = object_id;
        try {
            request.put("object_id", object_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enable progress report for the current request.
     *
     * @param enabled True - enable progress report; False - disable progress report.
     */
    public void setReportProgress(final boolean enabled) {
        // The field and the JSON option are updated together so isReportProgress matches what is
        // sent.
        this.reportProgress = enabled;
        try {
            final JSONObject options;
            if (!request.has("options")) {
                options = new JSONObject();
                request.put("options", options);
            } else {
                options = request.getJSONObject("options");
            }
            options.put("report_progress", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
        try {
            request.put("request_id", requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the silent option for current API request.
     *
     * @param enabled the value of the "silent" option
     */
    public void setSilent(final boolean enabled) {
        try {
            final JSONObject options;
            if (!request.has("options")) {
                options = new JSONObject();
                request.put("options", options);
            } else {
                options = request.getJSONObject("options");
            }
            options.put("silent", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mark the request as one on a local board (a board not yet on the server).
     *
     * @param enabled the value of the "is_local" option
     */
    public void setLocal(final boolean enabled) {
        putOption("is_local", enabled);
    }

    /**
     * Set the subscribe mode.
     *
     * @param enabled the value of the "is_subscribe" option
     */
    public void setSubscribe(final boolean enabled) {
        try {
            final JSONObject options;
            if (!request.has("options")) {
                options = new JSONObject();
                request.put("options", options);
            } else {
                options = request.getJSONObject("options");
            }
            options.put("is_subscribe", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setType(final String type) {
        if (StringUtils.isEmpty(type)) {
            // Empty strings are rejected as well as null.
            throw new InvalidParameterException("type must not be null");
        }
        this.type = type;
        try {
            request.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
