/*
 * Wraps the app's JSON HTTP API and its update downloads. Each request method builds a JSON body
 * or query string, and post or getJson append it to the base URL stored in AppPrefs, adding the
 * stored token as a bearer header when it is non-empty. readResponse then turns any non-2xx reply
 * into an exception. For updates, checkUpdate parses the server reply into AppUpdateInfo, and
 * downloadUpdate streams the package into the cache file that ApkFileProvider serves, checking its
 * digest and then its signer. Every call blocks, so callers must stay off the main thread.
 */
package com.syveto.client;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class ApiClient {
    private final Context context;

    ApiClient(Context context) {
        // Holding the application context means a long-lived client keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    JSONObject login(String email, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email);
        body.put("password", password);
        // The token is empty, so openConnection adds no Authorization header to the login request.
        return post("/api/login", body, "");
    }

    JSONObject wallet() throws Exception {
        JSONObject body = new JSONObject();
        body.put("token", AppPrefs.token(context));
        // The token travels twice: in the JSON body and, through openConnection, as a bearer
        // header.
        return post("/api/wallet", body, AppPrefs.token(context));
    }

    JSONObject generateSubscription() throws Exception {
        JSONObject body = new JSONObject();
        body.put("token", AppPrefs.token(context));
        body.put("client", "android");
        return post("/api/subscription/generate", body, AppPrefs.token(context));
    }

    JSONObject createPayOrder(String channel, double yuan) throws Exception {
        JSONObject body = new JSONObject();
        body.put("token", AppPrefs.token(context));
        body.put("channel", channel);
        body.put("amount_yuan", yuan);
        return post("/api/pay/create", body, AppPrefs.token(context));
    }

    JSONObject getPayOrder(String orderNo) throws Exception {
        return getJson("/api/pay/order?order_no=" + Urls.encode(orderNo), AppPrefs.token(context));
    }

    JSONObject reportTraffic(double gb) throws Exception {
        JSONObject body = new JSONObject();
        body.put("token", AppPrefs.token(context));
        body.put("gb", gb);
        return post("/api/traffic/report", body, AppPrefs.token(context));
    }

    AppUpdateInfo checkUpdate(int currentVersion) throws Exception {
        JSONObject resp = getJson("/api/app/update?platform=android&version_code=" + currentVersion, AppPrefs.token(context));
        AppUpdateInfo info = new AppUpdateInfo();
        // Missing fields fall back to 0, "" or false. A reply without version_code therefore
        // yields 0, and isNewerThan then reports no update.
        info.versionCode = resp.optInt("version_code", 0);
        info.versionName = resp.optString("version_name", "");
        info.apkUrl = Urls.absolute(AppPrefs.baseUrl(context), resp.optString("apk_url", ""));
        info.sha256 = resp.optString("sha256", "");
        info.sizeBytes = resp.optLong("size_bytes", 0L);
        info.message = resp.optString("message", "");
        info.force = resp.optBoolean("force", false);
        return info;
    }

    File downloadUpdate(AppUpdateInfo update) throws Exception {
        // The file name never changes, so each download overwrites the previous one, and
        // ApkFileProvider serves only this name.
        File target = new File(context.getCacheDir(), ApkFileProvider.APK_NAME);
        // The bearer goes only to the portal's own scheme, host and port, never to a mirror elsewhere.
        URL apk = new URL(update.apkUrl), base = new URL(AppPrefs.baseUrl(context));
        boolean portal = apk.getProtocol().equals(base.getProtocol()) && apk.getAuthority().equalsIgnoreCase(base.getAuthority());
        HttpURLConnection c = openConnection(update.apkUrl, "GET", portal ? AppPrefs.token(context) : "");
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) throw new Exception("更新包下载失败：" + code);
        // The digest is fed the same chunks that are written, so the hash covers exactly the bytes
        // on disk without reading the file a second time.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = c.getInputStream();
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buf = new byte[32 * 1024];
            int read;
            while ((read = input.read(buf)) != -1) {
                digest.update(buf, 0, read);
                output.write(buf, 0, read);
            }
        }
        String sha = hex(digest.digest());
        // The hash check is skipped when the server sent no sha256. On a mismatch the file is
        // deleted, so a partial or altered package does not stay in the cache.
        if (update.sha256 != null && !update.sha256.isEmpty() && !sha.equalsIgnoreCase(update.sha256)) {
            target.delete();
            throw new Exception("更新包校验失败，请稍后重试");
        }
        // Reject packages that are not signed with the trusted certificate
        try {
            // Any verifier failure deletes the file and rethrows the same exception, so a file is
            // returned only after verify accepts it.
            ApkTrustVerifier.verify(context, target);
        } catch (Exception error) {
            target.delete();
            throw error;
        }
        return target;
    }

    String downloadText(String url) throws Exception {
        // No token is passed, so these downloads never carry the bearer header.
        HttpURLConnection c = openConnection(url, "GET", "");
        // readResponse drops the original line endings and appends '\n' after every line, so a
        // non-empty body always comes back ending in a newline.
        return readResponse(c);
    }

    byte[] downloadBytes(String url) throws Exception {
        HttpURLConnection c = openConnection(url, "GET", "");
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) throw new Exception("资源加载失败：" + code);
        try (InputStream input = c.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16 * 1024];
            int read;
            while ((read = input.read(buf)) != -1) output.write(buf, 0, read);
            return output.toByteArray();
        }
    }

    private JSONObject getJson(String path, String token) throws Exception {
        HttpURLConnection c = openConnection(AppPrefs.baseUrl(context) + path, "GET", token);
        return new JSONObject(readResponse(c));
    }

    private JSONObject post(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection c = openConnection(AppPrefs.baseUrl(context) + path, "POST", token);
        // setDoOutput must precede getOutputStream. Closing the writer completes the request body
        // before readResponse asks for the status code.
        c.setDoOutput(true);
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8))) {
            writer.write(body.toString());
        }
        return new JSONObject(readResponse(c));
    }

    private HttpURLConnection openConnection(String url, String method, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(12000);
        c.setReadTimeout(20000);
        c.setRequestProperty("Accept", "application/json, application/yaml, text/plain, */*");
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null && !token.isEmpty()) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        return c;
    }

    private String readResponse(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        // getErrorStream can be null when an error reply has no body; the text then stays empty.
        InputStream stream = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
        StringBuilder out = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) out.append(line).append('\n');
            }
        }
        String text = out.toString();
        if (code < 200 || code >= 300) {
            // Prefer the server's "error" field, falling back to the raw body
            String msg = text.trim();
            // For example, a 401 reply of {"error":"expired"} throws "expired". A JSON body
            // without "error", or a non-JSON body, throws the trimmed raw text. An empty body
            // throws the generic message with the status code.
            try { msg = new JSONObject(text).optString("error", msg); } catch (Exception ignored) {}
            throw new Exception(msg.isEmpty() ? "请求失败：" + code : msg);
        }
        return text;
    }

    private String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Masking with 0xff makes negative bytes print as two digits: -1 becomes ff, not ffffffff.
        for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }
}
