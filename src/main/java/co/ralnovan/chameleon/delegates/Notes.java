package co.ralnovan.chameleon.delegates;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.NotesDelegate;
import co.ralnovan.generated.mediaPainter.NotesHandler;
import co.ralnovan.generated.mediaPainter.NotesInterface;

import java.lang.ref.WeakReference;

/**
 * Passes note edits to the activity and relays the edited text back to the waiting handler.
 */
public class Notes extends NotesDelegate {

    // Reference to the activity.
    private WeakReference<MainActivity> context;

    // Reference to handler
    private NotesHandler notesHandler;

    public Notes(IMediaPainterActivity activity) {
        super();

        // Cache the context.
        context = new WeakReference<>(activity.getActivity());

        // Register this as the Notes implementation.
        NotesInterface.Register(this);
    }

    public void updateActivity(IMediaPainterActivity activity) {
        context = new WeakReference<>(activity.getActivity());
    }

    public void terminate() {
        // Unregister the Notes implementation.
        NotesInterface.Release();
    }

    /**
     * Ignored until edit() has stored a handler. The handler is kept afterwards, so repeated calls
     * reach it again.
     */
    public void editComplete(String noteBody) {
        if (notesHandler != null) {
            notesHandler.editComplete(noteBody);
        }
    }

    /**
     * Only one handler is kept, so a second edit replaces the first. Requires the activity
     * reference to still be live.
     */
    @Override
    public void edit(String noteId, String title, String note, NotesHandler n) {
        // Cache handler for callback
        this.notesHandler = n;

        // Ask the activity to edit the note.
        context.get().editNote(noteId, title, note);

    }
}
