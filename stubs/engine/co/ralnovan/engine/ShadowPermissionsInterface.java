/** Part of the stand-in for the native MediaPainter library: PermissionsInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.PermissionsDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine, Release drops it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.PermissionsInterface")
public class ShadowPermissionsInterface {
    @Implementation
    protected static void Register(PermissionsDelegate delegate) {
        NativeEngine.register(PermissionsDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(PermissionsDelegate.class);
    }
}
