/*
 * Static native calls: Register takes a ShareDelegate, and Release takes nothing.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class ShareInterface {
    // abstract class static method
    public static native void Register(ShareDelegate delegate);

    public static native void Release();
}
