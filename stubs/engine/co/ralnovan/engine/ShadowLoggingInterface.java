/** Part of the stand-in for the native MediaPainter library: LoggingInterface's entry point. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.LoggingDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine (the interface has no Release).
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.LoggingInterface")
public class ShadowLoggingInterface {
    @Implementation
    protected static void Register(LoggingDelegate delegate) {
        NativeEngine.register(LoggingDelegate.class, delegate);
    }
}
