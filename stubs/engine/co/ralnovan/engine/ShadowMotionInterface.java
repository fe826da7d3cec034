/** Part of the stand-in for the native MediaPainter library: MotionInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.MotionDelegate;
import co.ralnovan.generated.mediaPainter.MotionInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine and answers a MotionStandIn; Release drops the
 * delegate.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.MotionInterface")
public class ShadowMotionInterface {
    @Implementation
    protected static MotionInterface Register(MotionDelegate delegate) {
        NativeEngine.register(MotionDelegate.class, delegate);
        return NativeEngine.created(new MotionStandIn());
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(MotionDelegate.class);
    }
}
