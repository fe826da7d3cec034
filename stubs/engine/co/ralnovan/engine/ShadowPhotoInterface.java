/** Part of the stand-in for the native MediaPainter library: PhotoInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.PhotoDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine, Release drops it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.PhotoInterface")
public class ShadowPhotoInterface {
    @Implementation
    protected static void Register(PhotoDelegate delegate) {
        NativeEngine.register(PhotoDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(PhotoDelegate.class);
    }
}
