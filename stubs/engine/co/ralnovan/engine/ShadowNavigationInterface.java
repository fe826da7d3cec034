/** Part of the stand-in for the native MediaPainter library: NavigationInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.NavigationDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine, Release drops it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.NavigationInterface")
public class ShadowNavigationInterface {
    @Implementation
    protected static void Register(NavigationDelegate delegate) {
        NativeEngine.register(NavigationDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(NavigationDelegate.class);
    }
}
