/** Part of the stand-in for the native MediaPainter library: TextEntryInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.Key;
import co.ralnovan.generated.mediaPainter.TextEntryDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Register keeps the delegate in NativeEngine, Release drops it. The text field's events are
 * recorded in calls, in order (NativeEngine.reset clears them).
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.TextEntryInterface")
public class ShadowTextEntryInterface {
    public static final List<NativeCall> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void Register(TextEntryDelegate delegate) {
        NativeEngine.register(TextEntryDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(TextEntryDelegate.class);
    }

    @Implementation
    protected static void finishEditing(long handle, String text) {
        calls.add(new NativeCall("finishEditing", handle, text));
    }

    @Implementation
    protected static void keyPressed(long handle, Key key) {
        calls.add(new NativeCall("keyPressed", handle, key));
    }

    @Implementation
    protected static void keyboardShown(float top, float height) {
        calls.add(new NativeCall("keyboardShown", top, height));
    }

    @Implementation
    protected static void keyboardHidden() {
        calls.add(new NativeCall("keyboardHidden"));
    }

    @Implementation
    protected static void selectionChanged(long handle, float selectionTop, float selectionBottom, float layoutHeight) {
        calls.add(new NativeCall("selectionChanged", handle, selectionTop, selectionBottom, layoutHeight));
    }
}
