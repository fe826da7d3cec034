/*
 * Static native calls: Register hands over a NavigationDelegate, and Release is its counterpart.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class NavigationInterface {
    // abstract class static method
    public static native void Register(NavigationDelegate delegate);

    public static native void Release();
}
