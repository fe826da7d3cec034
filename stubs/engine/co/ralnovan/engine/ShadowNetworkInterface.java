/** Part of the stand-in for the native MediaPainter library: NetworkInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.NetworkDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine, Release drops it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.NetworkInterface")
public class ShadowNetworkInterface {
    @Implementation
    protected static void Register(NetworkDelegate delegate) {
        NativeEngine.register(NetworkDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(NetworkDelegate.class);
    }
}
