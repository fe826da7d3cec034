/** Part of the stand-in for the native MediaPainter library: PaintCalculatorInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.PaintCalculatorDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine, Release drops it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.PaintCalculatorInterface")
public class ShadowPaintCalculatorInterface {
    @Implementation
    protected static void Register(PaintCalculatorDelegate delegate) {
        NativeEngine.register(PaintCalculatorDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(PaintCalculatorDelegate.class);
    }
}
