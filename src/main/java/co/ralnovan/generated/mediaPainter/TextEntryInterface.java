package co.ralnovan.generated.mediaPainter;

/**
 * The static calls report the text field's events to the native side, keyed by the session handle.
 */
public abstract class TextEntryInterface {
    // abstract class static method
    public static native void Register(TextEntryDelegate delegate);

    public static native void Release();

    public static native void finishEditing(long handle, String text);

    public static native void keyPressed(long handle, Key key);

    public static native void keyboardShown(float top, float height);

    public static native void keyboardHidden();

    public static native void selectionChanged(long handle, float selectionTop, float selectionBottom, float layoutHeight);
}
