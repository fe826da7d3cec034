/*
 * Native static methods to register a DialogDelegate and to release it.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class DialogInterface {
    // abstract class static method
    public static native void Register(DialogDelegate delegate);

    public static native void Release();
}
