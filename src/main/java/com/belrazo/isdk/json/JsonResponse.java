package com.belrazo.isdk.json;

import com.belrazo.isdk.util.SdkLogger;
import com.belrazo.isdk.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This class represents response data from API layer.It is a wrapper for JSON string and provides JSON string parser
 */
public class JsonResponse {
    /**
     * These canned bodies hold only a code, so getData gives null and getErrorCode gives 0 for
     * them.
     */
    private static final String PENDING_JSON = String.format("{\"code\": \"%s\"}", "RESPONSE_PENDING");
    private static final String SUCCESS_JSON = String.format("{\"code\": \"%s\"}", "RESPONSE_SUCCESS");
    private static final String FAILED_JSON  = String.format("{\"code\": \"%s\"}", "RESPONSE_FAILED");

    /**
     *  Describes the status of an API response
     */
    public enum ResponseCode {
        SUCCESS,
        ERROR,
        PENDING,
        NONE
    }

    /**
     * The JSON parsed object from JSON string
     */
    private JSONObject json;

    /**
     * Constructor to initialize with a success response.
     */
    public JsonResponse() {
        // Same content as SUCCESS_JSON, so the status becomes SUCCESS.
        this("{\"code\": \"RESPONSE_SUCCESS\"}");
    }

    /**
     * The original JSON string buffer.
     */
    public String rawJson;

    /**
     * The response status code: RESPONSE_SUCCESS, RESPONSE_FAILED or RESPONSE_PENDING
     */
    public String code;

    /**
     * The "state" field of the response
     */
    public String state;

    /**
     * The status of API response which is set based on its code
     */
    private ResponseCode status;

    /**
     * Resolve internal private property based on the parsing result
     */
    private void resolveStatus() {
        // This runs only after a code was read. An unknown code gives NONE, while a missing code
        // leaves the status null.
        switch (code) {
            case "RESPONSE_SUCCESS":
                this.status = ResponseCode.SUCCESS;
                break;
            case "RESPONSE_FAILED":
                this.status = ResponseCode.ERROR;
                break;
            case "RESPONSE_PENDING":
                this.status = ResponseCode.PENDING;
                break;
            default:
                this.status = ResponseCode.NONE;
                break;
        }
    }

    public ResponseCode getStatus() {
        return status;
    }

    /**
     * Parse the JSON string buffer
     */
    private void parse() {
        try {
            // On malformed JSON, json stays null and code, state and status stay unset; the
            // getters then return null or 0.
            json = new JSONObject(rawJson);

            if (json.has("code")) {
                code = json.optString("code", null);
                resolveStatus();
            }

            if (json.has("state")) {
                state = json.optString("state", null);
                // The value is written back as a string, so a numeric state 3 becomes "3" in json.
                json.put("state", state);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get root response JsonData
     */
    public JsonData getData() {
        if (json == null) {
            return null;
        }
        JSONObject data = json.optJSONObject("data");
        // Null when "data" is missing or is not an object.
        return data != null ? new JsonData(data) : null;
    }

    /**
     * Get the detail code of the response error, or 0
     */
    public int getErrorCode() {
        int errorCode = 0;
        if (json == null) {
            return errorCode;
        }

        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            // 0 when there is no error object or the detail code is not numeric.
            errorCode = error.optInt("detail_code", 0);
        }

        return errorCode;
    }

    /**
     * Get the description of the response error
     */
    public String getErrorDescription() {
        String description = null;
        if (json == null) {
            return description;
        }

        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            // Gives "" when the error object lacks a description; null comes only with no error
            // object or no parsed JSON.
            description = error.optString("description");
        }

        return description;
    }

    /**
     * Return request id
     */
    public String getRequestId() {
        if (json == null) {
            return null;
        }

        // Gives "" when the field is missing.
        return json.optString("request_id");
    }

    /**
     * Get if command is finished
     *
     * @return if is finished
     */
    public boolean isFinished() {
        // PENDING, NONE and a null status all count as unfinished.
        return status == ResponseCode.SUCCESS || status == ResponseCode.ERROR;
    }

    public boolean isPending() {
        return status == ResponseCode.PENDING;
    }

    public boolean isSuccess() {
        return status == ResponseCode.SUCCESS;
    }

    /**
     * Return raw Json for advanced parsing
     */
    @Override
    public String toString() {
        return rawJson;
    }

    public JsonResponse(int errorCode, String errorJson) {
        if ("null\n".equals(errorJson)) {
            SdkLogger.warn("JsonResponse", "JsonResponse response is INVALID_RESP, need check internal SDK!");
        }

        // Substituted only for an empty body or exactly "null\n", trailing newline included.
        if (StringUtils.isEmpty(errorJson) || errorJson.equals("null\n")) {
            // For example (10001, "") gives the pending body, (10000, null) gives success, and any
            // other code such as 500 gives failed.
            if (errorCode == 10001) {
                errorJson = PENDING_JSON;
            } else if (errorCode == 10000) {
                errorJson = SUCCESS_JSON;
            } else {
                errorJson = FAILED_JSON;
            }
        }

        this.rawJson = errorJson;
        parse();
    }

    public JsonResponse(String json) {
        rawJson = json;
        // A null or empty string skips parsing, so json and status stay null.
        if (!StringUtils.isEmpty(json)) {
            parse();
        }
    }

    /**
     * The list of specify primitive array within Json data
     *
     * @param key object element key
     * @return string array
     */
    public String[] getStringArray(String key) {
        String[] stringArray = null;
        if (json == null) {
            return stringArray;
        }
        JSONArray array = json.optJSONArray(key);
        // Returns null, not an empty array, when the key is missing, is not an array, or the array
        // is empty.
        if (array != null && array.length() > 0) {
            int length = array.length();
            stringArray = new String[length];
            for (int i = 0; i < length; i++) {
                stringArray[i] = array.optString(i, null);
            }
        }
        return stringArray;
    }
}
