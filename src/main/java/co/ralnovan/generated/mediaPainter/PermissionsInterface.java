/*
 * Static native calls: Register hands a PermissionsDelegate to native code, and Release takes
 * nothing.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class PermissionsInterface {
    // abstract class static method
    public static native void Register(PermissionsDelegate delegate);

    public static native void Release();
}
