/*
 * Native static methods to register an AnalyticsDelegate and to release it.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class AnalyticsInterface {
    // abstract class static method
    public static native void Register(AnalyticsDelegate delegate);

    public static native void Release();
}
