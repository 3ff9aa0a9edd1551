/*
 * Holds one proxy node's connection settings, fixed at construction, plus latency fields.
 * LatencyTester writes those fields from worker threads, which is why they are volatile.
 */
package com.syveto.client;

final class NodeInfo {
    final String name;
    final String server;
    final int port;
    final String network;
    final String path;
    final String uuid;
    final String tls;
    volatile long latencyMs = -1;
    volatile boolean reachable = false;

    NodeInfo(String name, String server, int port, String network, String path, String uuid, String tls) {
        this.name = name;
        this.server = server;
        this.port = port;
        this.network = network;
        this.path = path;
        this.uuid = uuid;
        this.tls = tls;
    }

    NodeInfo(String name, String server, int port, String network, String path) {
        this(name, server, port, network, path, "", "");
    }

    String region() {
        int i = name.indexOf('-');
        // For example, "HK-01" gives "HK". A name with no '-', or one that starts with '-', is
        // returned whole.
        return i > 0 ? name.substring(0, i) : name;
    }

    String statusText() {
        // A latencyMs of -1 marks a node that has not been tested.
        if (latencyMs < 0) return "未测速";
        return reachable ? latencyMs + " ms" : "不可用";
    }
}
