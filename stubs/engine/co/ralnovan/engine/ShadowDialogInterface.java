/** Part of the stand-in for the native MediaPainter library: DialogInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.DialogDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine, Release drops it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.DialogInterface")
public class ShadowDialogInterface {
    @Implementation
    protected static void Register(DialogDelegate delegate) {
        NativeEngine.register(DialogDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(DialogDelegate.class);
    }
}
