/** Part of the stand-in for the native MediaPainter library: ShareInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.ShareDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine, Release drops it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.ShareInterface")
public class ShadowShareInterface {
    @Implementation
    protected static void Register(ShareDelegate delegate) {
        NativeEngine.register(ShareDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(ShareDelegate.class);
    }
}
