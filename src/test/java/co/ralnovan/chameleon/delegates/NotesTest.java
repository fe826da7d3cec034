/*
 * Robolectric tests that drive the notes delegate the way the library does. Each test calls edit
 * on the delegate AppRun hands out, then reads the activity-for-result request MainActivity made,
 * builds NoteActivity from that request's intent, acts on it, and feeds its result back through
 * returnResult. The order is fixed: edit, open, user actions, returnResult. Only after that can
 * the Edits handler be checked for the note that reached it.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.chameleon.NoteActivity;
import co.ralnovan.chameleon.R;
import co.ralnovan.generated.mediaPainter.NotesDelegate;
import co.ralnovan.generated.mediaPainter.NotesHandler;
import co.ralnovan.generated.mediaPainter.TypefaceInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /** Plays the native library's handler. */
    static class Edits extends NotesHandler {
        /**
         * Each editComplete call appends here in order, so a test can check both the text and that
         * exactly one note, or none, arrived.
         */
        final List<String> received = new ArrayList<>();

        @Override
        public void editComplete(String note) {
            received.add(note);
        }
    }

    private MainActivity main;
    /**
     * JUnit makes a new test instance for each method, so received starts empty in every test.
     */
    private final Edits edits = new Edits();

    @Before
    public void startApp() {
        // main must exist before edit runs, since edit reads the request from main's shadow.
        main = AppRun.start();
    }

    /** Notes.edit as the library calls it; returns the request MainActivity made. */
    private ShadowActivity.IntentForResult edit(String note) {
        // The id also names the thumbnail file, note-7.png, and "Kitchen" becomes the project
        // label shown in NoteActivity.
        AppRun.delegate(NotesDelegate.class).edit("note-7", "Kitchen", note, edits);
        // Lets any work the delegate posted run before the started request is read.
        AppRun.idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static NoteActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and focus are
        // in place.
        return Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
    }

    /** Hands NoteActivity's result back to MainActivity, as Android does when it finishes. */
    private void returnResult(ShadowActivity.IntentForResult request, NoteActivity note) {
        // The result is only handed back once NoteActivity has finished itself, as on a device.
        assertTrue(note.isFinishing());
        // Passing the request's intent lets the shadow match the result to MainActivity's
        // startActivityForResult call and its request code.
        shadowOf(main).receiveResult(request.intent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        AppRun.idle();
    }

    @Test
    public void anEditedNoteComesBackToTheHandlerWithItsThumbnail() throws Exception {
        ShadowActivity.IntentForResult request = edit("Blue walls");
        assertEquals(NoteActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("note-7.png", request.intent.getStringExtra("thumbnail"));

        NoteActivity note = open(request.intent);
        TextView project = note.findViewById(R.id.projectLabel);
        EditText text = note.findViewById(R.id.note_content);
        assertEquals("Kitchen", project.getText().toString());
        // assertSame only holds if FontManager returns the same Typeface instance for the same
        // file on each call.
        assertSame(FontManager.getFont(TypefaceInterface.getBoldFontFile(), note), project.getTypeface());
        assertSame(FontManager.getFont(TypefaceInterface.getRegularFontFile(), note), text.getTypeface());

        text.setText("Blue walls, white ceiling");
        note.findViewById(R.id.doneButton).performClick();
        // Lets work posted by the Done click run before the finishing check in returnResult.
        AppRun.idle();
        returnResult(request, note);

        assertEquals(Collections.singletonList("Blue walls, white ceiling"), edits.received);
        BufferedImage thumbnail = ImageIO.read(new File(note.getFilesDir(), "note-7.png"));
        // The thumbnail is square whatever the note's length.
        assertEquals(thumbnail.getWidth(), thumbnail.getHeight());
    }

    @Test
    public void anEmptyNoteOpensForEditingAndAnyOtherAsALinkedPreviewATapEdits() {
        // An empty note opens ready to type: focusable and already focused.
        EditText empty = open(edit("").intent).findViewById(R.id.note_content);
        assertTrue(empty.isFocusable());
        assertTrue(empty.hasFocus());

        // Text containing a URL opens as a read-only preview whose link is a single URLSpan.
        EditText text = open(edit("See https://example.com/paint").intent).findViewById(R.id.note_content);
        assertFalse(text.isFocusable());
        assertEquals(1, text.getText().getSpans(0, text.length(), URLSpan.class).length);

        // A tap switches the preview into editing: focus is taken and the link spans are removed.
        text.performClick();
        assertTrue(text.isFocusable());
        assertTrue(text.hasFocus());
        assertEquals(0, text.getText().getSpans(0, text.length(), URLSpan.class).length);
    }

    @Test
    public void backReturnsTheNoteButACancelledEditSendsNothing() {
        ShadowActivity.IntentForResult request = edit("Blue walls");
        NoteActivity note = open(request.intent);
        // Back counts as done: the result is RESULT_OK and the unchanged text reaches the handler.
        note.onBackPressed();
        AppRun.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        returnResult(request, note);

        // A cancelled result with no data is for a second request and must add nothing to
        // received.
        shadowOf(main).receiveResult(edit("Green door").intent, Activity.RESULT_CANCELED, null);
        AppRun.idle();

        assertEquals(Arrays.asList("Blue walls"), edits.received);

        // Opened with no note at all, Back just closes it.
        NoteActivity empty = Robolectric.buildActivity(NoteActivity.class).setup().get();
        empty.onBackPressed();
        AppRun.idle();
        assertTrue(empty.isFinishing());
        // RESULT_CANCELED is what an activity reports when no result was ever set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
    }
}
