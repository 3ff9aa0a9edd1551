/*
 * Runs the VPN tunnel as a foreground service driven by intents. ACTION_DISCONNECT tears
 * everything down and stops the service, while any other intent is read as a node description and
 * restarts the tunnel. startVpn always stops the previous session first, then builds the TUN
 * interface, hands its file descriptor to xrayCore and records the node name in AppPrefs. stopVpn
 * reports the session's proxy traffic, undoes these steps and runs on every failure and in onDestroy.
 */
package com.syveto.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class SyvetoVpnService extends VpnService {
    static final String ACTION_CONNECT = "com.syveto.client.CONNECT";
    static final String ACTION_DISCONNECT = "com.syveto.client.DISCONNECT";
    static final String EXTRA_NODE = "node";
    static final String EXTRA_SERVER = "server";
    static final String EXTRA_PORT = "port";
    static final String EXTRA_NETWORK = "network";
    static final String EXTRA_PATH = "path";
    static final String EXTRA_UUID = "uuid";
    static final String EXTRA_TLS = "tls";

    private static final String CHANNEL_ID = "syveto_vpn";
    private ParcelFileDescriptor tun;
    private final XrayCore xrayCore = new XrayCore();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields an empty action and later an empty node, which startVpn rejects.
        String action = intent == null ? "" : intent.getAction();
        if (ACTION_DISCONNECT.equals(action)) {
            stopVpn();
            stopSelf();
            return START_NOT_STICKY;
        }
        NodeInfo node = nodeFromIntent(intent);
        startVpn(node);
        // When the system recreates a sticky service it delivers a null intent, so no node carries
        // over and the restart ends in a stop.
        return START_STICKY;
    }

    private NodeInfo nodeFromIntent(Intent intent) {
        if (intent == null) return new NodeInfo("", "", 0, "", "", "", "");
        String name = value(intent.getStringExtra(EXTRA_NODE));
        String server = value(intent.getStringExtra(EXTRA_SERVER));
        int port = intent.getIntExtra(EXTRA_PORT, 0);
        String network = value(intent.getStringExtra(EXTRA_NETWORK));
        String path = value(intent.getStringExtra(EXTRA_PATH));
        String uuid = value(intent.getStringExtra(EXTRA_UUID));
        String tls = value(intent.getStringExtra(EXTRA_TLS));
        return new NodeInfo(name, server, port, network, path, uuid, tls);
    }

    private void startVpn(NodeInfo node) {
        // Stopping first means that reconnecting to another node never leaves the old tunnel or
        // core running.
        stopVpn();
        try {
            // A node needs a non-empty server, a positive port and a non-empty uuid. Anything less
            // jumps straight to the catch and a full stop.
            if (node.server.isEmpty() || node.port <= 0 || node.uuid.isEmpty()) {
                throw new IllegalArgumentException("Node config is incomplete");
            }
            createChannel();
            startForeground(7001, notification(node));
            Builder builder = new Builder()
                    .setSession(node.name.isEmpty() ? "畅当地加速" : node.name)
                    .setMtu(1500)
                    .addAddress("172.19.0.2", 30)
                    .addDnsServer("223.5.5.5")
                    .addDnsServer("119.29.29.29")
                    .addRoute("0.0.0.0", 0);
            // Keep the app's own traffic outside the tunnel
            try {
                builder.addDisallowedApplication(getPackageName());
            } catch (Exception ignored) {
            }
            tun = builder.establish();
            // establish returns null when VPN permission has not been granted or has been revoked.
            if (tun == null) throw new IOException("VPN interface establish failed");
            xrayCore.start(this, node, tun.getFd());
            // The node name is stored only after xrayCore.start returns without throwing.
            AppPrefs.saveConnectedNode(this, node.name);
        } catch (Exception e) {
            // Any failure ends with no tunnel, no foreground notification, an empty stored node
            // and a stopped service. The exception is not passed on.
            stopVpn();
            stopSelf();
        }
    }

    private Notification notification(NodeInfo node) {
        Intent openIntent = new Intent(this, MainActivity.class);
        // Android 12 and later require a mutability flag on every PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE);
        String text = node.name.isEmpty() ? "正在连接 Xray" : node.name + " / Xray";
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("畅当地加速")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentIntent(pendingIntent);
        return builder.build();
    }

    private void stopVpn() {
        // The method works even when nothing is running: tun is null-checked and cleared after
        // closing.
        reportTraffic(xrayCore.proxyTrafficBytes());
        xrayCore.stop();
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
            }
            tun = null;
        }
        // Clearing the stored node here means every stop, including a failed start, shows no node
        // as connected.
        AppPrefs.saveConnectedNode(this, "");
        stopForeground(true);
    }

    // Sends the session's traffic in GB off the main thread; a failed report is dropped.
    private void reportTraffic(long bytes) {
        if (bytes <= 0) return;
        ApiClient api = new ApiClient(this);
        new Thread(() -> {
            try {
                api.reportTraffic(bytes / (1024.0 * 1024 * 1024));
            } catch (Exception ignored) {
            }
        }).start();
    }

    private void createChannel() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        // The channel is created only when it is absent, so repeated connects skip that step.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "畅当地连接状态", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
    }

    private String value(String text) {
        return text == null ? "" : text;
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }
}
