/*
 * Helpers for building request URLs: form-encoding a query value, with null encoded as empty, and
 * making a server path absolute.
 */
package com.syveto.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class Urls {
    private Urls() {
    }

    static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    static String absolute(String baseUrl, String maybePath) {
        if (maybePath == null || maybePath.isEmpty()) {
            return "";
        }
        if (maybePath.startsWith("http://") || maybePath.startsWith("https://")) {
            return maybePath;
        }
        // A full http(s) URL passes through unchanged, and null or empty gives "". Otherwise
        // "api/x" becomes "/api/x" appended to the cleaned base.
        String path = maybePath.startsWith("/") ? maybePath : "/" + maybePath;
        return AppPrefs.cleanBaseUrl(baseUrl) + path;
    }
}
