/*
 * Stand-in for the Syveto portal server, which can't be had here: the API of shared/portal-api.md
 * (accounts, tokens, wallets, a subscription per account, orders, traffic reports, the update
 * package), kept in memory. It signs nobody in beyond its own accounts and bills nothing: its
 * orders stay unpaid. JDK only; it listens on 127.0.0.1.
 *
 *   java stubs/portal/PortalStub.java PORT NODES_FILE [PACKAGE_FILE VERSION_CODE VERSION_NAME]
 *
 * NODES_FILE has one node a line: name server port network path tls.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class PortalStub {
    private static final class Account {
        final String email;
        final String password;
        final String uuid = UUID.randomUUID().toString();
        final String subscriptionId = UUID.randomUUID().toString().replace("-", "");
        boolean generated;
        double balanceYuan;
        double totalGb = 10;
        double usedGb;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private static final class Order {
        final Account owner;
        final String orderNo;
        final String channel;
        final double amountYuan;
        final long expiresAt = System.currentTimeMillis() / 1000 + 15 * 60;

        Order(Account owner, String orderNo, String channel, double amountYuan) {
            this.owner = owner;
            this.orderNo = orderNo;
            this.channel = channel;
            this.amountYuan = amountYuan;
        }
    }

    /** An error reply: the status and the message that goes in {"error": ...}. */
    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final List<String[]> nodes = new ArrayList<>();
    private final Path packageFile;
    private final int versionCode;
    private final String versionName;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final AtomicLong orderSeq = new AtomicLong();

    private PortalStub(Path nodesFile, Path packageFile, int versionCode, String versionName) throws IOException {
        for (String line : Files.readAllLines(nodesFile, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 6) nodes.add(fields);
        }
        this.packageFile = packageFile;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 5) {
            System.err.println("usage: PortalStub PORT NODES_FILE [PACKAGE_FILE VERSION_CODE VERSION_NAME]");
            System.exit(2);
        }
        boolean withPackage = args.length == 5;
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]),
                withPackage ? Path.of(args[2]) : null, withPackage ? Integer.parseInt(args[3]) : 0, withPackage ? args[4] : "");
        System.out.println("portal stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server; port 0 takes a free one. packageFile may be null: then there is no update. */
    public static HttpServer start(int port, Path nodesFile, Path packageFile, int versionCode, String versionName) throws IOException {
        PortalStub stub = new PortalStub(nodesFile, packageFile, versionCode, versionName);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] reply;
        try {
            Object result;
            synchronized (this) {
                result = route(exchange);
            }
            if (result instanceof byte[]) {
                reply = (byte[]) result;
                type = exchange.getRequestURI().getPath().endsWith(".png") ? "image/png" : "application/vnd.android.package-archive";
            } else {
                if (exchange.getRequestURI().getPath().startsWith("/sub/")) type = "application/yaml; charset=utf-8";
                reply = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = json("error", failure.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private Object route(HttpExchange exchange) throws IOException, Failure {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("GET".equals(method)) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/api/app/update")) return update();
            if (path.equals("/api/pay/order")) return order(findOrder(auth(exchange, null), query.get("order_no")));
            if (path.startsWith("/sub/")) return subscription(path);
            if (path.startsWith("/pay/qr/") && path.endsWith(".png")) {
                return qrImage(findOrder(null, path.substring("/pay/qr/".length(), path.length() - 4)));
            }
            if (path.equals("/download/app.apk") && packageFile != null) return Files.readAllBytes(packageFile);
        } else if ("POST".equals(method)) {
            switch (path) {
                case "/api/login":
                    return login(str(body, "email"), str(body, "password"));
                case "/api/wallet":
                    return wallet(auth(exchange, body));
                case "/api/subscription/generate": {
                    Account account = auth(exchange, body);
                    account.generated = true;
                    return wallet(account);
                }
                case "/api/pay/create":
                    return createOrder(auth(exchange, body), str(body, "channel"), num(body, "amount_yuan"));
                case "/api/traffic/report": {
                    Account account = auth(exchange, body);
                    double gb = num(body, "gb");
                    if (!(gb >= 0)) throw new Failure(400, "流量数值无效");
                    account.usedGb += gb;
                    return wallet(account);
                }
                default:
                    break;
            }
        }
        throw new Failure(404, "接口不存在");
    }

    private String login(String email, String password) throws Failure {
        if (email.isEmpty() || password.isEmpty()) throw new Failure(400, "邮箱和密码不能为空");
        Account account = accounts.computeIfAbsent(email, key -> new Account(key, password));
        if (!account.password.equals(password)) throw new Failure(401, "邮箱或密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return json("token", token, "email", email);
    }

    /** The account of the body's token, or else of the bearer header. */
    private Account auth(HttpExchange exchange, String body) throws Failure {
        String token = body == null ? "" : str(body, "token");
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (token.isEmpty() && header != null && header.startsWith("Bearer ")) token = header.substring(7).trim();
        Account account = tokens.get(token);
        if (account == null) throw new Failure(401, "登录已失效，请重新登录");
        return account;
    }

    private String wallet(Account a) {
        String base = "/sub/" + a.subscriptionId;
        return json("email", a.email, "balance_yuan", a.balanceYuan, "total_gb", a.totalGb, "used_gb", a.usedGb,
                "remaining_gb", a.totalGb - a.usedGb,
                "android_subscription_url", a.generated ? base + "/android" : "",
                "default_subscription_url", a.generated ? base + "/default" : "");
    }

    private String subscription(String path) throws Failure {
        String[] parts = path.split("/");
        Account account = null;
        for (Account a : accounts.values()) {
            if (parts.length == 4 && a.generated && a.subscriptionId.equals(parts[2])) account = a;
        }
        if (account == null || !(parts[3].equals("android") || parts[3].equals("default"))) {
            throw new Failure(404, "订阅不存在");
        }
        StringBuilder yaml = new StringBuilder("proxies:\n");
        for (String[] node : nodes) {
            yaml.append("  - name: \"").append(node[0]).append("\"\n")
                .append("    type: vless\n")
                .append("    server: ").append(node[1]).append('\n')
                .append("    port: ").append(node[2]).append('\n')
                .append("    network: ").append(node[3]).append('\n')
                .append("    path: \"").append(node[4]).append("\"\n")
                .append("    tls: ").append(node[5]).append('\n');
            if (parts[3].equals("android")) yaml.append("    uuid: ").append(account.uuid).append('\n');
        }
        return yaml.toString();
    }

    private String createOrder(Account account, String channel, double amount) throws Failure {
        if (!channel.equals("alipay") && !channel.equals("wechat")) throw new Failure(400, "不支持的支付方式");
        if (!(amount > 0)) throw new Failure(400, "充值金额必须大于 0");
        String orderNo = "SV" + System.currentTimeMillis() + orderSeq.incrementAndGet();
        Order order = new Order(account, orderNo, channel, amount);
        orders.put(orderNo, order);
        return order(order);
    }

    private Order findOrder(Account account, String orderNo) throws Failure {
        Order order = orders.get(orderNo == null ? "" : orderNo);
        if (order == null || (account != null && order.owner != account)) throw new Failure(404, "订单不存在");
        return order;
    }

    private String order(Order o) {
        return json("order_no", o.orderNo, "channel", o.channel, "status", "pending",
                "qr_url", "/pay/qr/" + o.orderNo + ".png", "amount_yuan", o.amountYuan, "expires_at", o.expiresAt);
    }

    /** A 16 by 16 grid of the bits of the order's SHA-256, eight pixels a cell. */
    private byte[] qrImage(Order order) throws IOException {
        byte[] bits = sha256(order.orderNo.getBytes(StandardCharsets.UTF_8));
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                int cell = (y / 8) * 16 + x / 8;
                boolean dark = (bits[cell / 8] >> (cell % 8) & 1) == 1;
                image.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String update() throws IOException {
        if (packageFile == null) return json("version_code", 0);
        byte[] bytes = Files.readAllBytes(packageFile);
        StringBuilder sha = new StringBuilder();
        for (byte b : sha256(bytes)) sha.append(String.format("%02x", b & 0xff));
        return json("version_code", versionCode, "version_name", versionName, "apk_url", "/download/app.apk",
                "sha256", sha.toString(), "size_bytes", bytes.length, "message", "新版本 " + versionName + " 已发布", "force", false);
    }

    private static byte[] sha256(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A string field of a flat JSON object, "" when it is missing. */
    private static String str(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        if (!m.find()) return "";
        Matcher esc = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder out = new StringBuilder();
        while (esc.find()) {
            String e = esc.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e.equals("r") ? "\r" : e;
            esc.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        esc.appendTail(out);
        return out.toString();
    }

    /** A number field of a flat JSON object, NaN when it is missing. */
    private static double num(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9.eE+-]+)").matcher(body);
        try {
            return m.find() ? Double.parseDouble(m.group(1)) : Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** A flat JSON object of key, value pairs; values are strings, numbers or booleans. */
    private static String json(Object... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0) out.append(',');
            out.append(quote(pairs[i].toString())).append(':');
            out.append(pairs[i + 1] instanceof String ? quote((String) pairs[i + 1]) : String.valueOf(pairs[i + 1]));
        }
        return out.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
