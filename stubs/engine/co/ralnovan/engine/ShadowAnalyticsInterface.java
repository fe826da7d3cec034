/** Part of the stand-in for the native MediaPainter library: AnalyticsInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.AnalyticsDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine, Release drops it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.AnalyticsInterface")
public class ShadowAnalyticsInterface {
    @Implementation
    protected static void Register(AnalyticsDelegate delegate) {
        NativeEngine.register(AnalyticsDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(AnalyticsDelegate.class);
    }
}
