/** Part of the stand-in for the native MediaPainter library: MediaPainterInterface's entry point. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.MediaPainterInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Create answers a MediaPainterStandIn, whose inititalise runs the boot on the main looper.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.MediaPainterInterface")
public class ShadowMediaPainterInterface {
    @Implementation
    protected static MediaPainterInterface Create() {
        return NativeEngine.created(new MediaPainterStandIn());
    }
}
