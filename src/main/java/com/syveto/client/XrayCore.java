/*
 * Runs one embedded Xray core bound to a TUN file descriptor. start first runs one-time,
 * process-wide setup: Go context, geodata files and core environment. It then stops any running
 * core, builds the config from the node and starts a new controller. stop tears that controller
 * down, and proxyTrafficBytes reads counters from it. Each instance holds at most one controller
 * at a time, while the static flag guards the shared setup.
 */
package com.syveto.client;

import android.content.Context;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import go.Seq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

final class XrayCore {
    private static final String TAG = "SyvetoXray";
    /**
     * The flag is process-wide, so setup runs once across all instances; it is reset on failure so
     * a later start retries.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    private CoreController controller;

    void start(Context context, NodeInfo node, int tunFd) throws Exception {
        init(context);
        // Stopping first makes a second start replace the running core instead of leaving it
        // running alongside the new one.
        stop();
        controller = Libv2ray.newCoreController(new Callback());
        String config = XrayConfigBuilder.build(node);
        controller.startLoop(config, tunFd);
        // startLoop may return without the core running. That case becomes an exception, and
        // controller stays set so a later stop still calls stopLoop.
        if (!controller.getIsRunning()) {
            throw new Exception("Xray core failed to start");
        }
    }

    /**
     * Bytes that the proxy outbound carried, up and down, since the last call; 0 with no core.
     */
    long proxyTrafficBytes() {
        if (controller == null) {
            return 0;
        }
        // "proxy" is the outbound tag from XrayConfigBuilder, and its policy enables the uplink
        // and downlink counters read here.
        return controller.queryStats("proxy", "uplink") + controller.queryStats("proxy", "downlink");
    }

    void stop() {
        if (controller == null) {
            return;
        }
        try {
            // A failure here is only logged, and controller is cleared either way, so repeated
            // stop calls are harmless.
            controller.stopLoop();
        } catch (Exception e) {
            Log.w(TAG, "stopLoop failed", e);
        }
        controller = null;
    }

    private static void init(Context context) throws Exception {
        Context appContext = context.getApplicationContext();
        if (INITIALIZED.compareAndSet(false, true)) {
            try {
                Seq.setContext(appContext);
                File filesDir = appContext.getExternalFilesDir(null);
                // Prefers the app-specific external files directory and falls back to a private
                // internal "xray" directory when that is null.
                File baseDir = filesDir == null ? appContext.getDir("xray", Context.MODE_PRIVATE) : filesDir;
                File assetDir = new File(baseDir, "assets");
                if (!assetDir.exists() && !assetDir.mkdirs()) {
                    throw new Exception("Cannot create Xray asset directory");
                }
                copyAssets(appContext.getAssets(), assetDir);
                Libv2ray.initCoreEnv(assetDir.getAbsolutePath(), xudpKey(appContext));
                Log.i(TAG, Libv2ray.checkVersionX());
            } catch (Exception e) {
                // Clearing the flag lets the next start rerun the whole setup.
                INITIALIZED.set(false);
                throw e;
            }
        }
    }

    private static void copyAssets(AssetManager assets, File outDir) throws Exception {
        copyAsset(assets, outDir, "geoip.dat");
        copyAsset(assets, outDir, "geosite.dat");
        copyAsset(assets, outDir, "geoip-only-cn-private.dat");
    }

    private static void copyAsset(AssetManager assets, File outDir, String name) throws Exception {
        File out = new File(outDir, name);
        // A file that already exists and is non-empty is kept, so assets are copied only once; a
        // zero-length file is rewritten.
        if (out.exists() && out.length() > 0) {
            return;
        }
        try (InputStream in = assets.open(name); FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
        }
    }

    /**
     * Copies the UTF-8 bytes of ANDROID_ID into a 32-byte key, truncating longer ids and
     * zero-padding shorter ones. The key is encoded as unpadded URL-safe Base64 of 43 characters.
     * Any failure, such as a null id, yields an empty string.
     */
    private static String xudpKey(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] bytes = id.getBytes("UTF-8");
            byte[] key = new byte[32];
            System.arraycopy(bytes, 0, key, 0, Math.min(bytes.length, key.length));
            return Base64.encodeToString(key, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Receives core status and lifecycle events; each one is only logged and answered with 0.
     */
    private static final class Callback implements CoreCallbackHandler {
        @Override
        public long onEmitStatus(long code, String msg) {
            Log.i(TAG, code + ": " + msg);
            return 0;
        }

        @Override
        public long startup() {
            Log.i(TAG, "startup");
            return 0;
        }

        @Override
        public long shutdown() {
            Log.i(TAG, "shutdown");
            return 0;
        }
    }
}
