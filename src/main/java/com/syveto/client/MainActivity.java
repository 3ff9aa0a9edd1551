/*
 * The app's one screen, joining every job: the server setting, login, wallet and nodes, latency,
 * connect and disconnect, top-up, update and logout. Every ApiClient call runs on one background
 * executor; its result, or its exception's message in the message view, comes back on the main
 * thread. The status view follows AppPrefs.connectedNode, which SyvetoVpnService writes.
 */
package com.syveto.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final int REQUEST_VPN = 1;

    /** A blocking call for the background executor. */
    private interface Call<T> {
        T run() throws Exception;
    }

    /** What is done with a call's result on the main thread. */
    private interface Done<T> {
        void accept(T result);
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LatencyTester latencyTester = new LatencyTester();
    private final ArrayList<NodeInfo> nodes = new ArrayList<>();
    private final ArrayList<String> rows = new ArrayList<>();
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (prefs, key) -> showStatus();
    private ApiClient api;
    private ArrayAdapter<String> rowAdapter;
    private PaymentOrder order;
    private EditText baseUrl;
    private EditText email;
    private EditText password;
    private EditText amount;
    private TextView wallet;
    private TextView status;
    private TextView orderText;
    private TextView message;
    private ListView nodeList;
    private ImageView qr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        api = new ApiClient(this);
        baseUrl = findViewById(R.id.base_url);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        amount = findViewById(R.id.amount);
        wallet = findViewById(R.id.wallet);
        status = findViewById(R.id.status);
        orderText = findViewById(R.id.order);
        message = findViewById(R.id.message);
        nodeList = findViewById(R.id.nodes);
        qr = findViewById(R.id.qr);
        rowAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, rows);
        nodeList.setAdapter(rowAdapter);

        findViewById(R.id.save_base_url).setOnClickListener(v -> saveBaseUrl());
        findViewById(R.id.reset_base_url).setOnClickListener(v -> resetBaseUrl());
        findViewById(R.id.login).setOnClickListener(v -> login());
        findViewById(R.id.refresh).setOnClickListener(v -> refresh());
        findViewById(R.id.test_latency).setOnClickListener(v -> testLatency());
        findViewById(R.id.connect).setOnClickListener(v -> connect());
        findViewById(R.id.disconnect).setOnClickListener(v -> disconnect());
        findViewById(R.id.pay_alipay).setOnClickListener(v -> pay("alipay"));
        findViewById(R.id.pay_wechat).setOnClickListener(v -> pay("wechat"));
        findViewById(R.id.check_order).setOnClickListener(v -> checkOrder());
        findViewById(R.id.check_update).setOnClickListener(v -> checkUpdate());
        findViewById(R.id.logout).setOnClickListener(v -> logout());

        baseUrl.setText(AppPrefs.baseUrl(this));
        AppPrefs.prefs(this).registerOnSharedPreferenceChangeListener(prefsListener);
        showStatus();
        if (!AppPrefs.token(this).isEmpty()) refresh();
    }

    @Override
    protected void onDestroy() {
        AppPrefs.prefs(this).unregisterOnSharedPreferenceChangeListener(prefsListener);
        executor.shutdown();
        super.onDestroy();
    }

    private <T> void background(Call<T> call, Done<T> done) {
        executor.execute(() -> {
            try {
                T result = call.run();
                main.post(() -> done.accept(result));
            } catch (Exception e) {
                String text = e.getMessage() == null ? e.toString() : e.getMessage();
                main.post(() -> message.setText(text));
            }
        });
    }

    private void saveBaseUrl() {
        AppPrefs.saveBaseUrl(this, baseUrl.getText().toString());
        baseUrl.setText(AppPrefs.baseUrl(this));
        message.setText("服务器地址已保存");
    }

    private void resetBaseUrl() {
        AppPrefs.resetBaseUrl(this);
        baseUrl.setText(AppPrefs.baseUrl(this));
        message.setText("已恢复默认服务器地址");
    }

    private void login() {
        String mail = email.getText().toString().trim();
        String pass = password.getText().toString();
        background(() -> api.login(mail, pass), reply -> {
            AppPrefs.saveSession(this, Json.str(reply, "token"), Json.str(reply, "email"));
            message.setText("登录成功");
            refresh();
        });
    }

    private void refresh() {
        background(() -> {
            WalletInfo info = walletInfo(api.wallet());
            if (info.androidSubscriptionUrl.isEmpty() && info.defaultSubscriptionUrl.isEmpty()) {
                info = walletInfo(api.generateSubscription());
            }
            return info;
        }, info -> {
            wallet.setText(String.format(Locale.US, "%s\n余额：%.2f 元\n流量：已用 %.2f / 共 %.2f GB，剩余 %.2f GB",
                    info.email, info.balanceYuan, info.usedGb, info.totalGb, info.remainingGb));
            String path = info.androidSubscriptionUrl.isEmpty() ? info.defaultSubscriptionUrl : info.androidSubscriptionUrl;
            String url = Urls.absolute(AppPrefs.baseUrl(this), path);
            AppPrefs.saveSubscriptionUrl(this, url);
            background(() -> SubscriptionParser.parse(api.downloadText(url)), this::showNodes);
        });
    }

    private static WalletInfo walletInfo(JSONObject reply) {
        WalletInfo info = new WalletInfo();
        info.email = Json.str(reply, "email");
        info.balanceYuan = Json.dbl(reply, "balance_yuan");
        info.totalGb = Json.dbl(reply, "total_gb");
        info.usedGb = Json.dbl(reply, "used_gb");
        info.remainingGb = Json.dbl(reply, "remaining_gb");
        info.androidSubscriptionUrl = Json.str(reply, "android_subscription_url");
        info.defaultSubscriptionUrl = Json.str(reply, "default_subscription_url");
        return info;
    }

    private void showNodes(List<NodeInfo> list) {
        nodes.clear();
        nodes.addAll(list);
        rows.clear();
        for (NodeInfo node : nodes) rows.add(rowText(node));
        nodeList.clearChoices();
        rowAdapter.notifyDataSetChanged();
        message.setText("已获取 " + nodes.size() + " 个节点");
    }

    private static String rowText(NodeInfo node) {
        return node.name + "  " + node.region() + "  " + node.statusText();
    }

    private void testLatency() {
        message.setText("正在测速…");
        latencyTester.testAll(nodes, new LatencyTester.Callback() {
            @Override
            public void onNodeUpdated(NodeInfo node) {
                int index = nodes.indexOf(node);
                if (index < 0) return;
                rows.set(index, rowText(node));
                rowAdapter.notifyDataSetChanged();
            }

            @Override
            public void onComplete() {
                message.setText("测速完成");
            }
        });
    }

    private NodeInfo checkedNode() {
        int index = nodeList.getCheckedItemPosition();
        return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
    }

    private void connect() {
        NodeInfo node = checkedNode();
        if (node == null) {
            message.setText("请先选择一个节点");
            return;
        }
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            startActivityForResult(permission, REQUEST_VPN);
        } else {
            startVpn(node);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_VPN) return;
        NodeInfo node = checkedNode();
        if (resultCode == RESULT_OK && node != null) {
            startVpn(node);
        } else {
            message.setText("未获得 VPN 权限");
        }
    }

    private void startVpn(NodeInfo node) {
        Intent intent = new Intent(this, SyvetoVpnService.class)
                .setAction(SyvetoVpnService.ACTION_CONNECT)
                .putExtra(SyvetoVpnService.EXTRA_NODE, node.name)
                .putExtra(SyvetoVpnService.EXTRA_SERVER, node.server)
                .putExtra(SyvetoVpnService.EXTRA_PORT, node.port)
                .putExtra(SyvetoVpnService.EXTRA_NETWORK, node.network)
                .putExtra(SyvetoVpnService.EXTRA_PATH, node.path)
                .putExtra(SyvetoVpnService.EXTRA_UUID, node.uuid)
                .putExtra(SyvetoVpnService.EXTRA_TLS, node.tls);
        startService(intent);
        message.setText("正在连接 " + node.name);
    }

    private void disconnect() {
        startService(new Intent(this, SyvetoVpnService.class).setAction(SyvetoVpnService.ACTION_DISCONNECT));
    }

    private void showStatus() {
        String node = AppPrefs.connectedNode(this);
        status.setText(node.isEmpty() ? "未连接" : "已连接：" + node);
    }

    private void pay(String channel) {
        double yuan;
        try {
            yuan = Double.parseDouble(amount.getText().toString().trim());
        } catch (NumberFormatException e) {
            message.setText("请输入充值金额（元）");
            return;
        }
        background(() -> paymentOrder(api.createPayOrder(channel, yuan)), created -> {
            showOrder(created);
            String url = Urls.absolute(AppPrefs.baseUrl(this), created.qrUrl);
            background(() -> {
                byte[] image = api.downloadBytes(url);
                return BitmapFactory.decodeByteArray(image, 0, image.length);
            }, qr::setImageBitmap);
        });
    }

    private void checkOrder() {
        if (order == null) {
            message.setText("还没有订单");
            return;
        }
        String orderNo = order.orderNo;
        background(() -> paymentOrder(api.getPayOrder(orderNo)), current -> {
            showOrder(current);
            if ("paid".equals(current.status)) refresh();
        });
    }

    private static PaymentOrder paymentOrder(JSONObject reply) {
        PaymentOrder order = new PaymentOrder();
        order.orderNo = Json.str(reply, "order_no");
        order.channel = Json.str(reply, "channel");
        order.status = Json.str(reply, "status");
        order.qrUrl = Json.str(reply, "qr_url");
        order.amountYuan = Json.dbl(reply, "amount_yuan");
        order.expiresAt = (int) Json.lng(reply, "expires_at");
        return order;
    }

    private void showOrder(PaymentOrder shown) {
        order = shown;
        String state = "paid".equals(shown.status) ? "已支付" : "pending".equals(shown.status) ? "待支付" : shown.status;
        orderText.setText(String.format(Locale.US, "订单 %s：%.2f 元，%s", shown.orderNo, shown.amountYuan, state));
    }

    private void checkUpdate() {
        background(() -> {
            int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            AppUpdateInfo info = api.checkUpdate(current);
            return info.isNewerThan(current) ? info : null;
        }, info -> {
            if (info == null) {
                message.setText("已是最新版本");
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("发现新版本 " + info.versionName)
                    .setMessage(info.message + "\n大小：" + Formatter.formatFileSize(this, info.sizeBytes)
                            + "\n签名证书 SHA-256：" + ApkTrustVerifier.trustedFingerprint())
                    .setCancelable(!info.force)
                    .setPositiveButton("下载并安装", (dialog, which) -> background(() -> api.downloadUpdate(info), file -> install()))
                    .setNegativeButton(info.force ? null : "稍后", null)
                    .show();
        });
    }

    private void install() {
        Uri uri = Uri.parse("content://" + ApkFileProvider.AUTHORITY + "/" + ApkFileProvider.APK_NAME);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, getContentResolver().getType(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private void logout() {
        disconnect();
        AppPrefs.clearSession(this);
        wallet.setText("");
        showNodes(new ArrayList<>());
        message.setText("已退出登录");
    }
}
