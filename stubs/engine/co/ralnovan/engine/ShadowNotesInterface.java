/** Part of the stand-in for the native MediaPainter library: NotesInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.NotesDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine, Release drops it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.NotesInterface")
public class ShadowNotesInterface {
    @Implementation
    protected static void Register(NotesDelegate delegate) {
        NativeEngine.register(NotesDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(NotesDelegate.class);
    }
}
