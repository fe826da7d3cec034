/** Part of the stand-in for the native MediaPainter library: VideoCaptureInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.VideoCaptureDelegate;
import co.ralnovan.generated.mediaPainter.VideoCaptureInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine and answers a VideoCaptureStandIn; Release drops the
 * delegate.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.VideoCaptureInterface")
public class ShadowVideoCaptureInterface {
    @Implementation
    protected static VideoCaptureInterface Register(VideoCaptureDelegate delegate) {
        NativeEngine.register(VideoCaptureDelegate.class, delegate);
        return NativeEngine.created(new VideoCaptureStandIn());
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(VideoCaptureDelegate.class);
    }
}
