/*
 * Static native calls: Register takes a PhotoDelegate, and Release takes nothing.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class PhotoInterface {
    // abstract class static method
    public static native void Register(PhotoDelegate delegate);

    public static native void Release();
}
