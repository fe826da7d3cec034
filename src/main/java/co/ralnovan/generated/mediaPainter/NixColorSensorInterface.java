/*
 * Static native calls: Register hands over a NixColorSensorDelegate; Release is its counterpart.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class NixColorSensorInterface {
    // abstract class static method
    public static native void Register(NixColorSensorDelegate delegate);

    public static native void Release();
}
