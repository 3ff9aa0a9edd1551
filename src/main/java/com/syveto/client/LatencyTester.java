/*
 * Probes node reachability in parallel. testAll submits one TCP connect per node to an
 * eight-thread pool, and each worker writes latencyMs and reachable into its NodeInfo. Results are
 * posted to the main thread, where the callback sees each node and then a single onComplete.
 */
package com.syveto.client;

import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class LatencyTester {
    interface Callback {
        void onNodeUpdated(NodeInfo node);
        void onComplete();
    }

    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final Handler main = new Handler(Looper.getMainLooper());

    void testAll(List<NodeInfo> nodes, Callback cb) {
        // Copying fixes the node set and the count even if the caller's list changes later. The
        // NodeInfo objects themselves are still shared and mutated.
        ArrayList<NodeInfo> copy = new ArrayList<>(nodes);
        if (copy.isEmpty()) {
            cb.onComplete();
            return;
        }
        // Remaining count, only touched on the main thread
        int[] left = {copy.size()};
        for (NodeInfo node : copy) {
            executor.execute(() -> {
                testOne(node);
                main.post(() -> {
                    cb.onNodeUpdated(node);
                    left[0]--;
                    if (left[0] <= 0) cb.onComplete();
                });
            });
        }
    }

    // Measures TCP connect time to the node
    private void testOne(NodeInfo node) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(node.server, node.port), 3500);
            // Truncates to whole milliseconds but never below 1, so a sub-millisecond connect
            // reads 1. A failure or the 3.5 s timeout sets 9999.
            node.latencyMs = Math.max(1, (System.nanoTime() - start) / 1_000_000);
            node.reachable = true;
        } catch (Exception e) {
            node.latencyMs = 9999;
            node.reachable = false;
        }
    }
}
