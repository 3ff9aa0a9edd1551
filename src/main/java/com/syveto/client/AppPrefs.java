/*
 * Keeps the client's settings and session in one private SharedPreferences file: the server base
 * URL, the login token and email, the subscription URL and the name of the connected node. Readers
 * return "" for unset keys, except the base URL, which defaults to DEFAULT_BASE_URL. Writers use
 * apply(), which updates the in-memory values at once and writes to disk in the background.
 */
package com.syveto.client;

import android.content.Context;
import android.content.SharedPreferences;

final class AppPrefs {
    static final String DEFAULT_BASE_URL = "https://portal.example";

    private static final String PREFS = "syveto_client";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_SUB_URL = "subscription_url";
    private static final String KEY_CONNECTED_NODE = "connected_node";

    private AppPrefs() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String baseUrl(Context c) {
        return prefs(c).getString(KEY_BASE_URL, DEFAULT_BASE_URL);
    }

    static String token(Context c) {
        return prefs(c).getString(KEY_TOKEN, "");
    }

    static String email(Context c) {
        return prefs(c).getString(KEY_EMAIL, "");
    }

    static String subscriptionUrl(Context c) {
        return prefs(c).getString(KEY_SUB_URL, "");
    }

    static String connectedNode(Context c) {
        return prefs(c).getString(KEY_CONNECTED_NODE, "");
    }

    static void saveBaseUrl(Context c, String v) {
        // Values pass through cleanBaseUrl, so ApiClient can append paths starting with "/"
        // without producing a double slash.
        prefs(c).edit().putString(KEY_BASE_URL, cleanBaseUrl(v)).apply();
    }

    static void resetBaseUrl(Context c) {
        prefs(c).edit().putString(KEY_BASE_URL, DEFAULT_BASE_URL).apply();
    }

    static void saveSession(Context c, String token, String email) {
        prefs(c).edit().putString(KEY_TOKEN, token).putString(KEY_EMAIL, email).apply();
    }

    static void saveSubscriptionUrl(Context c, String v) {
        prefs(c).edit().putString(KEY_SUB_URL, v).apply();
    }

    static void saveConnectedNode(Context c, String v) {
        prefs(c).edit().putString(KEY_CONNECTED_NODE, v).apply();
    }

    static void clearSession(Context c) {
        // Logging out keeps the base URL but removes everything tied to the account and the
        // connection.
        prefs(c).edit().remove(KEY_TOKEN).remove(KEY_EMAIL).remove(KEY_SUB_URL).remove(KEY_CONNECTED_NODE).apply();
    }

    // Trims whitespace and trailing slashes; blank input falls back to the default
    static String cleanBaseUrl(String v) {
        String base = v == null ? "" : v.trim();
        if (base.isEmpty()) return DEFAULT_BASE_URL;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }
}
