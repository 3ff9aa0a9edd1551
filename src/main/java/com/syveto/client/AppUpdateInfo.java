/*
 * Holds the parsed reply of an update check.
 */
package com.syveto.client;

final class AppUpdateInfo {
    int versionCode;
    String versionName = "";
    String apkUrl = "";
    String sha256 = "";
    long sizeBytes;
    String message = "";
    boolean force;

    boolean isNewerThan(int current) {
        // Both a strictly higher version and a non-empty package URL are required.
        return versionCode > current && apkUrl != null && !apkUrl.isEmpty();
    }
}
