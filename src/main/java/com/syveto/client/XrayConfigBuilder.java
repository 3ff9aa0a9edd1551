/*
 * Turns the selected node into the JSON configuration text given to the Xray core. build validates
 * the node, then assembles the sections from small helpers: a TUN inbound tagged tun, outbounds
 * tagged proxy, direct and block, one routing rule, a stats policy and a fixed DNS list. The tags
 * link the sections. Renaming one must be matched in routing and in XrayCore's stats query on
 * proxy.
 */
package com.syveto.client;

import org.json.JSONArray;
import org.json.JSONObject;

final class XrayConfigBuilder {
    private XrayConfigBuilder() {
    }

    static String build(NodeInfo node) throws Exception {
        if (node == null) {
            throw new Exception("No node selected");
        }
        // A missing or blank UUID is rejected before any JSON is built, because the proxy user id
        // is taken from it.
        if (node.uuid == null || node.uuid.trim().isEmpty()) {
            throw new Exception("Node UUID missing, refresh Android subscription");
        }

        JSONObject root = new JSONObject();
        // This empty stats object, together with the system flags in policy, turns on the outbound
        // counters that XrayCore.proxyTrafficBytes reads.
        root.put("stats", new JSONObject());
        root.put("log", new JSONObject().put("loglevel", "warning"));
        root.put("policy", policy());
        root.put("inbounds", inbounds());
        root.put("outbounds", outbounds(node));
        root.put("routing", routing());
        root.put("dns", dns());
        return root.toString();
    }

    private static JSONObject policy() throws Exception {
        JSONObject level8 = new JSONObject()
            .put("handshake", 4)
            .put("connIdle", 300)
            .put("uplinkOnly", 1)
            .put("downlinkOnly", 1);
        // The key "8" matches userLevel on the inbound and level on the proxy user, so these
        // timeouts apply to that traffic.
        JSONObject levels = new JSONObject().put("8", level8);
        JSONObject system = new JSONObject()
            .put("statsOutboundUplink", true)
            .put("statsOutboundDownlink", true);
        return new JSONObject().put("levels", levels).put("system", system);
    }

    private static JSONArray inbounds() throws Exception {
        JSONObject sniffing = new JSONObject()
            .put("enabled", true)
            .put("destOverride", new JSONArray().put("http").put("tls").put("quic"));
        JSONObject settings = new JSONObject()
            .put("name", "syveto0")
            .put("MTU", 1500)
            .put("userLevel", 8);
        JSONObject tun = new JSONObject()
            .put("tag", "tun")
            .put("protocol", "tun")
            .put("settings", settings)
            .put("sniffing", sniffing);
        return new JSONArray().put(tun);
    }

    private static JSONArray outbounds(NodeInfo node) throws Exception {
        JSONArray users = new JSONArray().put(new JSONObject()
            .put("id", node.uuid.trim())
            .put("encryption", "none")
            .put("level", 8));

        JSONObject server = new JSONObject()
            .put("address", node.server)
            .put("port", node.port)
            .put("users", users);

        // An empty or null network defaults to ws.
        String network = valueOr(node.network, "ws");
        // Only a tls value equal to "tls", in any case, enables TLS. Every other value, including
        // empty, gives "none".
        String security = "tls".equalsIgnoreCase(node.tls) ? "tls" : "none";
        JSONObject stream = new JSONObject()
            .put("network", network)
            .put("security", security);
        // wsSettings are added only for ws; the path defaults to "/" and the Host header is set to
        // the server address.
        if ("ws".equalsIgnoreCase(network)) {
            stream.put("wsSettings", new JSONObject()
                .put("path", valueOr(node.path, "/"))
                .put("headers", new JSONObject().put("Host", node.server)));
        }

        JSONObject proxy = new JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put("settings", new JSONObject().put("vnext", new JSONArray().put(server)))
            .put("streamSettings", stream)
            .put("mux", new JSONObject().put("enabled", false));

        // UseIP makes the freedom outbound resolve domain destinations to IPs before connecting.
        JSONObject direct = new JSONObject()
            .put("tag", "direct")
            .put("protocol", "freedom")
            .put("streamSettings", new JSONObject().put("sockopt", new JSONObject().put("domainStrategy", "UseIP")));

        // Blackhole with an HTTP response type answers blocked requests with an HTTP reply instead
        // of silently dropping them.
        JSONObject block = new JSONObject()
            .put("tag", "block")
            .put("protocol", "blackhole")
            .put("settings", new JSONObject().put("response", new JSONObject().put("type", "http")));

        return new JSONArray().put(proxy).put(direct).put(block);
    }

    private static JSONObject routing() throws Exception {
        // This single rule sends all traffic from the tun inbound to the proxy outbound.
        JSONObject rule = new JSONObject()
            .put("type", "field")
            .put("inboundTag", new JSONArray().put("tun"))
            .put("outboundTag", "proxy");
        return new JSONObject()
            .put("domainStrategy", "AsIs")
            .put("rules", new JSONArray().put(rule));
    }

    private static JSONObject dns() throws Exception {
        return new JSONObject()
            .put("hosts", new JSONObject())
            .put("servers", new JSONArray().put("223.5.5.5").put("119.29.29.29"));
    }

    /**
     * Null, empty or whitespace-only values fall back, so "  " for network yields "ws"; other
     * values are returned trimmed.
     */
    private static String valueOr(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        return clean.isEmpty() ? fallback : clean;
    }
}
