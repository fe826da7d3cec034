package co.ralnovan.generated.mediaPainter;

/**
 * Answers one note edit; implemented by the native library.
 */
public abstract class NotesHandler {
    public abstract void editComplete(String note);
}
