/*
 * Static native calls: Register hands over a NetworkDelegate; Release is its counterpart.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class NetworkInterface {
    // abstract class static method
    public static native void Register(NetworkDelegate delegate);

    public static native void Release();
}
