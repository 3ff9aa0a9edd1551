/*
 * Robolectric tests of SyvetoVpnService driven by intents built here, without the activity. A
 * connect with a uuid must run in the foreground, log startup under the SyvetoXray tag and record
 * the node, and the disconnect that follows must clear it, log shutdown and stop the service, and
 * send nothing to the portal when no traffic was carried. A node without a uuid must leave no
 * node, notification or log.
 */
package com.syveto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SyvetoVpnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fixed server, port, network, path and tls; only the node name and uuid vary between tests.
     */
    static Intent connectIntent(Application app, String name, String uuid) {
        return new Intent(app, SyvetoVpnService.class)
                .setAction(SyvetoVpnService.ACTION_CONNECT)
                .putExtra(SyvetoVpnService.EXTRA_NODE, name)
                .putExtra(SyvetoVpnService.EXTRA_SERVER, "127.0.0.1")
                .putExtra(SyvetoVpnService.EXTRA_PORT, 8443)
                .putExtra(SyvetoVpnService.EXTRA_NETWORK, "ws")
                .putExtra(SyvetoVpnService.EXTRA_PATH, "/ray")
                .putExtra(SyvetoVpnService.EXTRA_UUID, uuid)
                .putExtra(SyvetoVpnService.EXTRA_TLS, "tls");
    }

    private List<String> coreLog() {
        // Messages logged under the SyvetoXray tag, in order.
        return ShadowLog.getLogsForTag("SyvetoXray").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void connectRunsTheCoreInTheForegroundAndDisconnectStopsIt() throws Exception {
        // The stand-in TUN file is empty, so the session carries nothing and reports nothing.
        ServerSocket portal = new ServerSocket(0);
        // The base URL points at a socket that accepts nothing until the end, so any report the
        // service sends waits in its backlog.
        AppPrefs.saveBaseUrl(app, "http://127.0.0.1:" + portal.getLocalPort());
        AppPrefs.saveSession(app, "token", "user@example.com");
        ServiceController<SyvetoVpnService> controller =
                Robolectric.buildService(SyvetoVpnService.class, connectIntent(app, "HK-01", "a3c1-uuid")).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertEquals("HK-01", AppPrefs.connectedNode(app));
        assertTrue(coreLog().contains("startup"));

        controller.withIntent(new Intent(app, SyvetoVpnService.class).setAction(SyvetoVpnService.ACTION_DISCONNECT)).startCommand(0, 2);
        assertEquals("", AppPrefs.connectedNode(app));
        assertTrue(coreLog().contains("shutdown"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // A connection queued since the disconnect is returned by accept; the 500 ms timeout is
        // the passing case.
        portal.setSoTimeout(500);
        try (ServerSocket listening = portal) {
            listening.accept();
            fail("a session that carried nothing was reported");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void nodeWithoutUuidLeavesNoNodeConnected() {
        // An empty uuid, which the configuration builder refuses.
        SyvetoVpnService service =
                Robolectric.buildService(SyvetoVpnService.class, connectIntent(app, "HK-01", "")).create().startCommand(0, 1).get();
        assertEquals("", AppPrefs.connectedNode(app));
        // No foreground notification and no core log lines: the core never started.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(coreLog().isEmpty());
    }
}
