/** Part of the stand-in for the native MediaPainter library: NixColorSensorInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.NixColorSensorDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine, Release drops it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.NixColorSensorInterface")
public class ShadowNixColorSensorInterface {
    @Implementation
    protected static void Register(NixColorSensorDelegate delegate) {
        NativeEngine.register(NixColorSensorDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(NixColorSensorDelegate.class);
    }
}
