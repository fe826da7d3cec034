/** Part of the stand-in for the native MediaPainter library: GestureRecordPlaybackInterface's entry point. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.GestureRecordPlaybackDelegate;
import co.ralnovan.generated.mediaPainter.GestureRecordPlaybackInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine and answers a GestureRecordPlaybackStandIn.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.GestureRecordPlaybackInterface")
public class ShadowGestureRecordPlaybackInterface {
    @Implementation
    protected static GestureRecordPlaybackInterface Register(GestureRecordPlaybackDelegate delegate) {
        NativeEngine.register(GestureRecordPlaybackDelegate.class, delegate);
        return NativeEngine.created(new GestureRecordPlaybackStandIn());
    }
}
