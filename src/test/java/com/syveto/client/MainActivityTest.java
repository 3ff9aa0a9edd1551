/*
 * Robolectric tests that drive MainActivity only through its views, typing and clicking, against a
 * PortalStub HTTP server on a loopback port. Two local sockets act as nodes: one stays listening,
 * and the other's port is closed before the tests run. Background calls run on the activity's real
 * executor thread, so assertions on their results first go through waitFor, which idles the main
 * looper until the expected text appears. Service intents that the activity sends are captured by
 * Robolectric and run by hand with runStartedService, so connect, disconnect and status can be
 * checked in order.
 */
package com.syveto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import portal.PortalStub;

/** The screen's jobs, typed and clicked in the activity, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept listening until tearDown so the latency test finds HK-01 reachable.
     */
    private ServerSocket reachableNode;
    private HttpServer portal;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        reachableNode = new ServerSocket(0);
        // The port is bound and released at once, so nothing is expected to listen on it when
        // JP-01 is tested.
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        Path nodes = Files.createTempFile("nodes", ".txt");
        // Two node lines: HK-01 on the listening port with tls, and JP-01 on the released port
        // with none.
        Files.writeString(nodes, "HK-01 127.0.0.1 " + reachableNode.getLocalPort() + " ws /ray tls\n"
                + "JP-01 127.0.0.1 " + closedPort + " ws /ray none\n");
        Path apk = Files.createTempFile("update", ".apk");
        Files.write(apk, new byte[] {'P', 'K', 3, 4, 0, 0});
        // Port 0 lets the system choose a free port, which pointAt reads back through getAddress.
        portal = PortalStub.start(0, nodes, apk, 2, "1.1");
        // The activity is created before pointAt, so onCreate still sees the default address and,
        // with no saved token, loads nothing.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pointAt(portal);
    }

    @After
    public void tearDown() throws Exception {
        portal.stop(0);
        reachableNode.close();
    }

    private void pointAt(HttpServer server) {
        type(R.id.base_url, "http://127.0.0.1:" + server.getAddress().getPort() + "/ ");
        click(R.id.save_base_url);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListView nodeList() {
        return activity.findViewById(R.id.nodes);
    }

    private String row(int index) {
        return (String) nodeList().getAdapter().getItem(index);
    }

    /** Runs the main looper until the condition holds, as the background calls post back. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep each, so roughly ten seconds before giving up.
        for (int i = 0; i < 500; i++) {
            // Idling runs the results that the executor has posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // The last message is included because a failed background call shows only there.
        fail("timed out; message: " + text(R.id.message));
    }

    private void logIn(String password) throws InterruptedException {
        type(R.id.email, "user@example.com");
        type(R.id.password, password);
        click(R.id.login);
    }

    private void logInWithNodes() throws InterruptedException {
        logIn("secret");
        // Two rows appear only after the whole chain has finished: login, wallet, then the
        // subscription download and parse.
        waitFor(() -> nodeList().getCount() == 2);
    }

    private ServiceController<SyvetoVpnService> runStartedService() {
        // Takes the next intent the activity passed to startService, then creates the service and
        // delivers it with start id 1.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        return Robolectric.buildService(SyvetoVpnService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void serverSettingSavesTheCleanedAddressAndResets() {
        assertEquals("http://127.0.0.1:" + portal.getAddress().getPort(), text(R.id.base_url));
        assertEquals(text(R.id.base_url), AppPrefs.baseUrl(activity));
        click(R.id.reset_base_url);
        assertEquals(AppPrefs.DEFAULT_BASE_URL, text(R.id.base_url));
    }

    @Test
    public void loginShowsWalletAndNodesAndServerErrors() throws Exception {
        // The password field is also empty here; the expected message arrives through the failed
        // call, not a check in the activity.
        type(R.id.email, "");
        click(R.id.login);
        waitFor(() -> text(R.id.message).equals("邮箱和密码不能为空"));

        logInWithNodes();
        assertEquals("user@example.com", AppPrefs.email(activity));
        assertTrue(text(R.id.wallet), text(R.id.wallet).contains("user@example.com"));
        assertTrue(text(R.id.wallet), text(R.id.wallet).contains("已用 0.00 / 共 10.00 GB，剩余 10.00 GB"));
        // The row before any latency test: name, region and status, joined by two spaces each.
        assertEquals("HK-01  HK  未测速", row(0));
        // The saved subscription URL has been made absolute and ends in the Android path.
        assertTrue(AppPrefs.subscriptionUrl(activity).endsWith("/android"));

        // A rejected login only changes the message; the wallet and rows from the earlier login
        // stay.
        logIn("wrong");
        waitFor(() -> text(R.id.message).equals("邮箱或密码错误"));
    }

    @Test
    public void savedSessionRefreshesOnStart() throws Exception {
        logInWithNodes();
        // A second activity with the saved session must refresh on its own, without any typing.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> nodeList().getCount() == 2);
        assertTrue(text(R.id.wallet).contains("user@example.com"));
    }

    @Test
    public void latencyTestUpdatesEachRow() throws Exception {
        logInWithNodes();
        click(R.id.test_latency);
        waitFor(() -> text(R.id.message).equals("测速完成"));
        // The reachable node shows a measured number of milliseconds; the released port shows the
        // unavailable text.
        assertTrue(row(0), row(0).matches("HK-01  HK  \\d+ ms"));
        assertEquals("JP-01  JP  不可用", row(1));
    }

    @Test
    public void connectStartsTheServiceAndStatusFollowsIt() throws Exception {
        logInWithNodes();
        click(R.id.connect);
        assertEquals("请先选择一个节点", text(R.id.message));
        // With no checked row, connect returns before sending any intent.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        nodeList().setItemChecked(0, true);
        // A non-null prepare result makes connect ask for consent through startActivityForResult
        // instead of starting the service.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        click(R.id.connect);
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivering RESULT_OK runs onActivityResult, which starts the service for the checked
        // row.
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null);
        ServiceController<SyvetoVpnService> service = runStartedService();
        // The preference listener is called on the main thread, so the status changes only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已连接：HK-01", text(R.id.status));

        click(R.id.disconnect);
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(SyvetoVpnService.ACTION_DISCONNECT, stop.getAction());
        // The same service instance receives the disconnect, with start id 2.
        service.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未连接", text(R.id.status));
    }

    @Test
    public void sessionTrafficIsReportedWhenItStops() throws Exception {
        logInWithNodes();
        try (RandomAccessFile tun = new RandomAccessFile(new File(activity.getCacheDir(), "tun"), "rw")) {
            // 256L << 20 is 268,435,456 bytes; the final assertion expects the wallet to show 0.25
            // GB used of 10.00, which is that size divided by 1024 three times, leaving 9.75.
            tun.setLength(256L << 20);
        }
        nodeList().setItemChecked(0, true);
        // A null prepare result means consent is already held, so connect starts the service at
        // once.
        ShadowVpnService.setPrepareResult(null);
        click(R.id.connect);
        ServiceController<SyvetoVpnService> service = runStartedService();
        click(R.id.disconnect);
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        // The report goes off the main thread: refresh until the wallet shows it.
        for (int i = 0; i < 100 && !text(R.id.wallet).contains("已用 0.25 "); i++) {
            click(R.id.refresh);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text(R.id.wallet), text(R.id.wallet).contains("已用 0.25 / 共 10.00 GB，剩余 9.75 GB"));
    }

    @Test
    public void topUpShowsTheOrderAndItsCode() throws Exception {
        logInWithNodes();
        // Non-numeric text fails parsing inside pay, so the message is set at once, no waitFor is
        // needed, and no order is shown.
        type(R.id.amount, "十元");
        click(R.id.pay_alipay);
        assertEquals("请输入充值金额（元）", text(R.id.message));
        assertEquals("", text(R.id.order));

        // Zero parses, so the order request is sent and the rejection returns as the call's
        // message.
        type(R.id.amount, "0");
        click(R.id.pay_wechat);
        waitFor(() -> text(R.id.message).equals("充值金额必须大于 0"));

        type(R.id.amount, "12.5");
        click(R.id.pay_alipay);
        ImageView qr = activity.findViewById(R.id.qr);
        // The QR image is set by the second, nested call, so once it is there the order line is
        // also shown.
        waitFor(() -> qr.getDrawable() != null);
        // 12.5 is formatted as 12.50 and the pending status shows its translated text.
        assertTrue(text(R.id.order), text(R.id.order).matches("订单 SV\\d+：12.50 元，待支付"));

        String shown = text(R.id.order);
        ((TextView) activity.findViewById(R.id.order)).setText("");
        click(R.id.check_order);
        // The check looks the order up by its stored number and redraws the same line.
        waitFor(() -> text(R.id.order).equals(shown));
    }

    @Test
    public void updateOffersTheNewPackageAndRefusesAnUntrustedOne() throws Exception {
        // No login is done first; the update check runs without a session.
        click(R.id.check_update);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shownMessage = shadowOf(dialog).getMessage().toString();
        assertTrue(shownMessage, shownMessage.contains(ApkTrustVerifier.trustedFingerprint()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The package given to the portal in setUp is refused after download: no install screen
        // opens and no package file is left in the cache.
        waitFor(() -> text(R.id.message).equals("无法读取更新包信息"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(!new File(activity.getCacheDir(), ApkFileProvider.APK_NAME).exists());

        // A second portal with an empty node file and no package must report no newer version.
        HttpServer noUpdate = PortalStub.start(0, Files.createTempFile("empty", ".txt"), null, 0, "");
        try {
            pointAt(noUpdate);
            click(R.id.check_update);
            waitFor(() -> text(R.id.message).equals("已是最新版本"));
        } finally {
            noUpdate.stop(0);
        }
    }

    @Test
    public void logoutDisconnectsAndEmptiesTheScreen() throws Exception {
        logInWithNodes();
        click(R.id.logout);
        // Logout sends the disconnect intent before clearing the session.
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(SyvetoVpnService.ACTION_DISCONNECT, stop.getAction());
        assertEquals("", AppPrefs.token(activity));
        assertEquals("", text(R.id.wallet));
        assertEquals(0, nodeList().getCount());
    }
}
