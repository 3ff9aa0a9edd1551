/*
 * Stand-in for the Xray core library's callback interface (see go.Seq): the core reports its
 * status, its start and its stop through it.
 */
package libv2ray;

public interface CoreCallbackHandler {
    long onEmitStatus(long code, String msg);

    long startup();

    long shutdown();
}
