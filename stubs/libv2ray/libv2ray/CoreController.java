/*
 * Stand-in for the Xray core library's controller (see go.Seq). startLoop checks that the config
 * is JSON with at least one outbound, reads the TUN device (the stand-in TUN file) to its end and
 * counts those bytes as the uplink of the outbound tagged "proxy", then counts as running and
 * reports startup; stopLoop reports shutdown. Nothing is sent on, so the downlink stays 0.
 */
package libv2ray;

import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private boolean running;
    private long proxyUplink;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String configContent, int tunFd) throws Exception {
        JSONArray outbounds = new JSONObject(configContent).optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new Exception("config has no outbound");
        }
        try (FileInputStream tun = new FileInputStream("/proc/self/fd/" + tunFd)) {
            byte[] packet = new byte[65536];
            int read;
            while ((read = tun.read(packet)) != -1) {
                proxyUplink += read;
            }
        }
        running = true;
        handler.startup();
    }

    public void stopLoop() throws Exception {
        running = false;
        handler.shutdown();
    }

    public boolean getIsRunning() {
        return running;
    }

    /** Bytes counted for the outbound tag and direction ("uplink" or "downlink") since the last query. */
    public long queryStats(String tag, String direct) {
        if (!"proxy".equals(tag) || !"uplink".equals(direct)) {
            return 0;
        }
        long bytes = proxyUplink;
        proxyUplink = 0;
        return bytes;
    }
}
