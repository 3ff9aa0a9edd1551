/*
 * Null-tolerant readers for org.json objects that return "", 0 or an empty array instead of
 * throwing.
 */
package com.syveto.client;

import org.json.JSONArray;
import org.json.JSONObject;

final class Json {
    private Json() {}

    static String str(JSONObject o, String key) {
        return o == null ? "" : o.optString(key, "");
    }

    static double dbl(JSONObject o, String key) {
        return o == null ? 0 : o.optDouble(key, 0);
    }

    static long lng(JSONObject o, String key) {
        return o == null ? 0 : o.optLong(key, 0);
    }

    static JSONObject obj(JSONObject o, String key) {
        // An empty object is substituted only when o is null. A missing key still returns
        // optJSONObject's result, which is null.
        return o == null ? new JSONObject() : o.optJSONObject(key);
    }

    static JSONArray arr(JSONObject o, String key) {
        JSONArray a = o == null ? null : o.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }
}
