/*
 * Stand-in for the gomobile runtime of the Xray core library, a native AAR that no registry here
 * serves. The real class hands the Android context to the Go side; the stand-in runs no Go code.
 */
package go;

public abstract class Seq {
    private Seq() {
    }

    public static void setContext(Object context) {
    }
}
