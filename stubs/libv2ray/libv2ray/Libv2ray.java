/*
 * Stand-in for the Xray core library's entry points (see go.Seq). It keeps the asset folder that
 * initCoreEnv is given and makes CoreController stand-ins; no proxying is done.
 */
package libv2ray;

public abstract class Libv2ray {
    private static String assetPath = "";

    private Libv2ray() {
    }

    public static void initCoreEnv(String envPath, String key) {
        assetPath = envPath;
    }

    public static String checkVersionX() {
        return "libv2ray stand-in, no Xray core; assets in " + assetPath;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
