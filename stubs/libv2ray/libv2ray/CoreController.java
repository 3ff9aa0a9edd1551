/*
 * Stand-in for the Xray core library's controller (see go.Seq). startLoop checks that the config
 * is JSON with at least one outbound, then counts as running and reports startup; stopLoop reports
 * shutdown. No traffic is carried.
 */
package libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String configContent, int tunFd) throws Exception {
        JSONArray outbounds = new JSONObject(configContent).optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new Exception("config has no outbound");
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
}
