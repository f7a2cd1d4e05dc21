package com.belrazo.util;

import org.json.JSONArray;

import java.util.List;

/**
 * JSON text of plain values.
 */
public final class JsonHelper {

    public static String stringify(List<?> list) {
        return new JSONArray(list).toString();
    }
}
