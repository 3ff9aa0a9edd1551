/*
 * Robolectric tests of the rules beneath the screen's jobs: subscription parsing, the core
 * configuration built for a node, address cleaning and joining, how failed server replies become
 * exception messages, the update download's digest and token handling, and which requests
 * ApkFileProvider accepts. Small HttpServer instances on loopback ports supply the replies.
 * failureOf runs a call and returns its exception's message, and fails the test when the call
 * succeeds.
 */
package com.syveto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalStub;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void subscriptionKeepsOnlyCompleteNodesOfTheProxiesList() {
        // Only entries under proxies count: the top-level port before it and the entry under
        // proxy-groups are ignored. Of the four proxies, bad-port fails to parse and no-server has
        // no server, so HK-01, with its quotes removed, and JP remain.
        List<NodeInfo> nodes = SubscriptionParser.parse("port: 1\nproxies:\n"
                + "  - name: 'HK-01'\n    server: \"a.example\"\n    port: 443\n    uuid: u1\n    tls: tls\n"
                + "  - name: bad-port\n    server: b.example\n    port: abc\n"
                + "  - name: no-server\n    port: 80\n"
                + "  - name: JP\n    server: c.example\n    port: 80\n"
                + "proxy-groups:\n  - name: late\n    server: d.example\n    port: 80\n");
        assertEquals(2, nodes.size());
        assertEquals("HK-01", nodes.get(0).name);
        assertEquals("a.example", nodes.get(0).server);
        assertEquals("u1", nodes.get(0).uuid);
        // A node without a uuid line gets an empty string, not null.
        assertEquals("", nodes.get(1).uuid);
        assertEquals("JP", nodes.get(1).region());
    }

    @Test
    public void configNeedsAUuidAndDefaultsToWebSocketWithoutTls() throws Exception {
        // The five-argument node carries no uuid, and building its configuration must fail with
        // this message.
        assertEquals("Node UUID missing, refresh Android subscription",
                failureOf(() -> XrayConfigBuilder.build(new NodeInfo("HK-01", "a.example", 443, "ws", "/ray"))));
        // Empty network and path, a padded uuid and a tls value of "true" test the defaults below.
        JSONObject proxy = new JSONObject(XrayConfigBuilder.build(new NodeInfo("HK-01", "a.example", 443, "", "", " u1 ", "true")))
                .getJSONArray("outbounds").getJSONObject(0);
        JSONObject stream = proxy.getJSONObject("streamSettings");
        assertEquals("proxy", proxy.getString("tag"));
        assertEquals("u1", proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
                .getJSONArray("users").getJSONObject(0).getString("id"));
        assertEquals("ws", stream.getString("network"));
        // "true" is not taken as tls, so security stays none.
        assertEquals("none", stream.getString("security"));
        assertEquals("/", stream.getJSONObject("wsSettings").getString("path"));
        // An empty path becomes "/", and the Host header is the node's server.
        assertEquals("a.example", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"));
    }

    @Test
    public void urlsJoinPathsToTheCleanedBase() {
        // Surrounding spaces and extra slashes on the base are dropped and the path is joined with
        // one slash; an absolute path is kept as given, and an empty path gives an empty string.
        assertEquals("http://h:1/sub/x", Urls.absolute(" http://h:1// ", "sub/x"));
        assertEquals("https://other/a", Urls.absolute("http://h:1", "https://other/a"));
        assertEquals("", Urls.absolute("http://h:1", ""));
        // A blank address falls back to the default.
        assertEquals(AppPrefs.DEFAULT_BASE_URL, AppPrefs.cleanBaseUrl("  "));
    }

    @Test
    public void serverErrorsBecomeTheirMessage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/wallet", exchange -> {
            byte[] body = "网关错误".getBytes(StandardCharsets.UTF_8);
            // A 502 with a body: the body text becomes the exception message.
            exchange.sendResponseHeaders(502, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/api/login", exchange -> {
            // A length of -1 sends no body, so the message falls back to one built from the status
            // code.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        AppPrefs.saveBaseUrl(app, "http://127.0.0.1:" + server.getAddress().getPort());
        ApiClient api = new ApiClient(app);
        try {
            assertEquals("网关错误", failureOf(api::wallet));
            assertEquals("请求失败：503", failureOf(() -> api.login("a", "b")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void updateWithAWrongDigestIsDeletedAndAMirrorGetsNoToken() throws Exception {
        File nodes = Files.createTempFile("nodes", ".txt").toFile();
        File apk = Files.createTempFile("update", ".apk").toFile();
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        HttpServer portal = PortalStub.start(0, nodes.toPath(), apk.toPath(), 2, "1.1");
        HttpServer mirror = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Starts as "not asked", so null afterwards proves the request arrived and carried no
        // Authorization header.
        String[] bearer = {"not asked"};
        mirror.createContext("/app.apk", exchange -> {
            bearer[0] = exchange.getRequestHeaders().getFirst("Authorization");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        mirror.start();
        AppPrefs.saveBaseUrl(app, "http://127.0.0.1:" + portal.getAddress().getPort());
        // A saved session token that must not reach the mirror.
        AppPrefs.saveSession(app, "secret", "a@example.com");
        ApiClient api = new ApiClient(app);
        try {
            AppUpdateInfo update = api.checkUpdate(1);
            // A portal started with these arguments offers an update newer than version 1 but not
            // version 2.
            assertTrue(update.isNewerThan(1));
            assertFalse(update.isNewerThan(2));
            // The first two characters of the expected digest are overwritten, so the download is
            // checked against an altered value.
            update.sha256 = "00" + update.sha256.substring(2);
            assertEquals("更新包校验失败，请稍后重试", failureOf(() -> api.downloadUpdate(update)));
            // The failed download leaves no package file in the cache.
            assertFalse(new File(app.getCacheDir(), ApkFileProvider.APK_NAME).exists());
            // The package URL now points at a different port, which answers 404.
            update.apkUrl = "http://127.0.0.1:" + mirror.getAddress().getPort() + "/app.apk";
            assertEquals("更新包下载失败：404", failureOf(() -> api.downloadUpdate(update)));
            assertNull(bearer[0]);
        } finally {
            portal.stop(0);
            mirror.stop(0);
        }
    }

    @Test
    public void providerOpensOnlyThePackageForReading() throws Exception {
        ApkFileProvider provider = Robolectric.setupContentProvider(ApkFileProvider.class, ApkFileProvider.AUTHORITY);
        Uri apk = Uri.parse("content://" + ApkFileProvider.AUTHORITY + "/" + ApkFileProvider.APK_NAME);
        Files.write(new File(app.getCacheDir(), ApkFileProvider.APK_NAME).toPath(), new byte[] {1});
        try (ParcelFileDescriptor file = provider.openFile(apk, "r")) {
            // The one-byte file written above opens with size 1.
            assertEquals(1, file.getStatSize());
        }
        // Writable access and any other file name are both refused, each with its own message.
        assertEquals("read only", failureOf(() -> provider.openFile(apk, "rw")));
        assertEquals("unknown file", failureOf(() -> provider.openFile(Uri.parse("content://x/other.apk"), "r")));
    }

    private interface Call {
        Object run() throws Exception;
    }

    private static String failureOf(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        throw new AssertionError("no failure");
    }
}
