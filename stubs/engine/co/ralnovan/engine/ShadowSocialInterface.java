/** Part of the stand-in for the native MediaPainter library: SocialInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.SocialDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine, Release drops it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.SocialInterface")
public class ShadowSocialInterface {
    @Implementation
    protected static void Register(SocialDelegate delegate) {
        NativeEngine.register(SocialDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(SocialDelegate.class);
    }
}
