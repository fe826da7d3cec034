/** Part of the stand-in for the native MediaPainter library: RendererInterface's entry point. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.RendererDelegate;
import co.ralnovan.generated.mediaPainter.RendererInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Create keeps the delegate in NativeEngine and answers a RendererStandIn bound to it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.RendererInterface")
public class ShadowRendererInterface {
    @Implementation
    protected static RendererInterface Create(RendererDelegate delegate) {
        NativeEngine.register(RendererDelegate.class, delegate);
        return NativeEngine.created(new RendererStandIn(delegate));
    }
}
