package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to NotesInterface.Register.
 */
public abstract class NotesDelegate {
    public abstract void edit(String noteId, String title, String note, NotesHandler handler);
}
