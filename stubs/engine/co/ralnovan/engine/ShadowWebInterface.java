/** Part of the stand-in for the native MediaPainter library: WebInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.WebDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine, Release drops it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.WebInterface")
public class ShadowWebInterface {
    @Implementation
    protected static void Register(WebDelegate delegate) {
        NativeEngine.register(WebDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(WebDelegate.class);
    }
}
