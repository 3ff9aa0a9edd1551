/*
 * Extracts proxy node entries from a YAML-like subscription document with a line-by-line scan
 * instead of a YAML library. Every line is trimmed, so indentation is ignored and nested keys such
 * as a path inside a sub-map are matched too. Scanning starts after a proxies: line and stops at
 * proxy-groups:. Each "- name:" line flushes the pending node and opens a new one, and the field
 * lines after it fill the pending values.
 */
package com.syveto.client;

import java.util.ArrayList;
import java.util.List;

final class SubscriptionParser {
    private SubscriptionParser() {
    }

    static List<NodeInfo> parse(String yaml) {
        ArrayList<NodeInfo> nodes = new ArrayList<>();
        // Null input gives an empty list, and both LF and CRLF line endings split.
        String[] lines = yaml == null ? new String[0] : yaml.split("\\r?\\n");
        boolean inProxies = false;
        String name = null;
        String server = "";
        int port = 0;
        String network = "";
        String path = "";
        String uuid = "";
        String tls = "";

        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.equals("proxies:")) {
                inProxies = true;
                continue;
            }
            if (line.equals("proxy-groups:")) {
                break;
            }
            if (!inProxies) {
                continue;
            }
            if (line.startsWith("- name:")) {
                // A node is kept only if it has a name, a non-empty server and a positive port;
                // otherwise it is dropped without notice.
                if (name != null && !server.isEmpty() && port > 0) {
                    nodes.add(new NodeInfo(clean(name), server, port, clean(network), clean(path), clean(uuid), clean(tls)));
                }
                // Everything after the first colon is the name, so "- name: a:b" keeps "a:b". The
                // fields are reset so values never carry over between entries.
                name = line.substring(line.indexOf(':') + 1).trim();
                server = "";
                port = 0;
                network = "";
                path = "";
                uuid = "";
                tls = "";
                continue;
            }
            // Field lines before the first name are ignored.
            if (name == null) {
                continue;
            }
            if (line.startsWith("server:")) {
                server = clean(line.substring(line.indexOf(':') + 1).trim());
            } else if (line.startsWith("port:")) {
                try {
                    port = Integer.parseInt(clean(line.substring(line.indexOf(':') + 1).trim()));
                } catch (Exception ignored) {
                    port = 0;
                }
            } else if (line.startsWith("network:")) {
                network = clean(line.substring(line.indexOf(':') + 1).trim());
            } else if (line.startsWith("path:")) {
                path = clean(line.substring(line.indexOf(':') + 1).trim());
            } else if (line.startsWith("uuid:")) {
                uuid = clean(line.substring(line.indexOf(':') + 1).trim());
            } else if (line.startsWith("tls:")) {
                tls = clean(line.substring(line.indexOf(':') + 1).trim());
            }
        }

        // The last entry has no following "- name:" line to flush it, so it is emitted here under
        // the same checks.
        if (name != null && !server.isEmpty() && port > 0) {
            nodes.add(new NodeInfo(clean(name), server, port, clean(network), clean(path), clean(uuid), clean(tls)));
        }
        return nodes;
    }

    /**
     * Trims the value and removes one pair of matching outer quotes, either double or single, so
     * "\"x\"" gives x; a lone quote or a mismatched pair is kept as it is.
     */
    private static String clean(String s) {
        String value = s == null ? "" : s.trim();
        if (value.length() >= 2 && ((value.startsWith("\"") && value.endsWith("\"")) ||
            (value.startsWith("'") && value.endsWith("'")))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
