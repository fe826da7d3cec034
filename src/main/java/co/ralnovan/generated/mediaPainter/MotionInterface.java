/*
 * Native handle that Register returns for a MotionDelegate; applyOrientation passes a
 * DeviceOrientation in, and Release pairs with Register.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class MotionInterface {
    public abstract void applyOrientation(DeviceOrientation orientation);

    // abstract class static method
    public static native MotionInterface Register(MotionDelegate delegate);

    public static native void Release();
}
