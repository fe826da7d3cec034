/*
 * Tests the text entry delegate as the native library drives it. beginEditing adds an EditText
 * beside the GL surface view, and changeAppearance places and shows it. finishEditing,
 * cancelEditing or a new session removes it. Callbacks to the library are read from
 * ShadowTextEntryInterface.calls as text such as finishEditing(3, "Hallway"). The tests cover the
 * field's transform, colour, clip and alignment, RETURN on single-line fields, keyboard reports
 * from a popup dummy, selection reports, and the input type for each keyboard type.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.engine.NativeCall;
import co.ralnovan.engine.ShadowTextEntryInterface;
import co.ralnovan.generated.mediaPainter.DjinniRectF;
import co.ralnovan.generated.mediaPainter.DjinniVectorF2;
import co.ralnovan.generated.mediaPainter.DjinniVectorF4;
import co.ralnovan.generated.mediaPainter.HorizontalAlignment;
import co.ralnovan.generated.mediaPainter.KeyboardType;
import co.ralnovan.generated.mediaPainter.ReturnKeyType;
import co.ralnovan.generated.mediaPainter.TextEntryDelegate;
import co.ralnovan.generated.mediaPainter.TypefaceInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TextEntryTest {
    /**
     * The keyboard dummy's view as it measures while the keyboard is up: its window's visible frame
     * ends 200px above the bottom. (Robolectric gives every view the whole display as its frame.)
     */
    static class KeyboardUpView extends View {
        KeyboardUpView(Context context) {
            super(context);
        }

        @Override
        public void getWindowVisibleDisplayFrame(Rect outRect) {
            // Takes the frame the test runtime gives and moves its bottom up 200px, as if a 200px
            // keyboard covered it.
            super.getWindowVisibleDisplayFrame(outRect);
            outRect.bottom -= 200;
        }
    }

    private MainActivity activity;
    private TextEntryDelegate textEntry;

    @Before
    public void startApp() {
        activity = AppRun.start();
        textEntry = AppRun.delegate(TextEntryDelegate.class);
    }

    /** Begins a session as the library does and returns the field it put over the GL surface. */
    private EditText begin(long handle, String text, int maxLines, KeyboardType keyboard) {
        // Alignment is LEFT unless a test asks for another.
        return begin(handle, text, maxLines, keyboard, HorizontalAlignment.LEFT);
    }

    private EditText begin(long handle, String text, int maxLines, KeyboardType keyboard, HorizontalAlignment alignment) {
        // The font, style name and the two float arguments are the same for every session. Only
        // the handle, text, line count, keyboard and alignment vary.
        textEntry.beginEditing(handle, text, TypefaceInterface.getRegularFontFile(), "regular", 18f, 200f,
                maxLines, ReturnKeyType.DONE, keyboard, alignment);
        AppRun.idle();
        ViewGroup parent = (ViewGroup) activity.getSurfaceView().getParent();
        // The newest field is taken to be the last child of the surface view's parent.
        return (EditText) parent.getChildAt(parent.getChildCount() - 1);
    }

    private void place(long handle) {
        // Every placement uses offset (10, 40), angle π, scale 1.5, colour (0, 0, 1, 1), true, and
        // a 100x20 rect. The first test reads these back as translation 10, rotation 180, scale
        // 1.5, Color.BLUE and a 100x20 clip.
        textEntry.changeAppearance(handle, new DjinniVectorF2(10f, 40f), (float) Math.PI, 1.5f, new DjinniVectorF4(0f, 0f, 1f, 1f),
                true, new DjinniRectF(new DjinniVectorF2(0f, 0f), new DjinniVectorF2(100f, 20f)));
        AppRun.idle();
    }

    /** The recorded calls of that name, as text. */
    private static List<String> calls(String method) {
        List<String> found = new ArrayList<>();
        for (NativeCall call : ShadowTextEntryInterface.calls) {
            // Matches on method name only and keeps the order in which calls were recorded.
            if (call.method.equals(method)) found.add(call.toString());
        }
        return found;
    }

    @Test
    public void aSessionIsPlacedShownAndSendsItsTextWhenFinished() {
        EditText field = begin(3, "Hall", 1, KeyboardType.DEFAULT);
        // The field stays hidden until changeAppearance has placed it.
        assertEquals(View.INVISIBLE, field.getVisibility());

        place(3);
        assertEquals(View.VISIBLE, field.getVisibility());
        assertTrue(field.hasFocus());
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible());
        assertEquals(Color.BLUE, field.getCurrentTextColor());
        assertEquals(180f, field.getRotation(), 0.01f);
        assertEquals(1.5f, field.getScaleX(), 0f);
        assertEquals(10f, field.getTranslationX(), 0.01f);
        Rect clip = field.getClipBounds();
        assertEquals(100, clip.width());
        assertEquals(20, clip.height());

        field.setText("Hallway");
        textEntry.finishEditing(3);
        AppRun.idle();

        // The text sent is what the field holds at finish, not what the session began with.
        assertEquals(Collections.singletonList("finishEditing(3, \"Hallway\")"), calls("finishEditing"));
        assertNull(field.getParent());
    }

    @Test
    public void aCentredFieldLaysItsTextOutCentred() {
        EditText field = begin(8, "Hall", 1, KeyboardType.DEFAULT, HorizontalAlignment.CENTRE);
        place(8);
        assertEquals(Layout.Alignment.ALIGN_CENTER, field.getLayout().getAlignment());
    }

    @Test
    public void aNewSessionFinishesTheRunningOneAndCancelSendsNothing() {
        EditText first = begin(1, "Hall", 1, KeyboardType.DEFAULT);
        place(1);
        EditText second = begin(2, "Door", 1, KeyboardType.DEFAULT);
        // Beginning session 2 finishes session 1, sending its unchanged text, and removes its
        // field.
        assertEquals(Collections.singletonList("finishEditing(1, \"Hall\")"), calls("finishEditing"));
        assertNull(first.getParent());

        place(2);
        textEntry.cancelEditing(2);
        AppRun.idle();
        assertNull(second.getParent());
        // Cancel removes the field but sends no finishEditing for handle 2.
        assertEquals(1, calls("finishEditing").size());
    }

    @Test
    public void doneOnASingleLineFieldSendsReturnOnly() {
        EditText single = begin(4, "Hall", 1, KeyboardType.DEFAULT);
        place(4);
        single.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The Done action on a one-line field becomes a RETURN key press for that handle.
        assertEquals(Arrays.asList("keyPressed(4, RETURN)"), calls("keyPressed"));

        EditText multi = begin(5, "Hall", 3, KeyboardType.DEFAULT);
        place(5);
        multi.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // On a three-line field, Done adds no second RETURN.
        assertEquals(1, calls("keyPressed").size());
    }

    @Test
    public void theKeyboardDummyReportsTheKeyboardShownThenHidden() {
        begin(6, "Hall", 1, KeyboardType.DEFAULT);
        place(6);
        // The delegate keeps a PopupWindow whose layout passes detect the keyboard; the test reads
        // that field by casting to TextEntry.
        PopupWindow keyboardDummy = ((TextEntry) textEntry).keyboardDummy;
        View content = keyboardDummy.getContentView();
        int height = activity.getSurfaceView().getHeight();

        // The dummy measures its window through its content view: up, then down again.
        ReflectionHelpers.setField(keyboardDummy, "mContentView", new KeyboardUpView(activity));
        content.requestLayout();
        AppRun.idle();
        ReflectionHelpers.setField(keyboardDummy, "mContentView", content);
        content.requestLayout();
        AppRun.idle();

        // The first value is the surface height less the 200px cut, and the second is the keyboard
        // height. For an 800px surface this reads keyboardShown(600.0, 200.0).
        assertEquals(Arrays.asList("keyboardShown(" + (float) (height - 200) + ", 200.0)"), calls("keyboardShown"));
        assertEquals(Arrays.asList("keyboardHidden()"), calls("keyboardHidden"));
    }

    @Test
    public void selectionChangesAreReportedInTheFieldsLines() {
        EditText field = begin(7, "Hall\nway", 3, KeyboardType.DEFAULT);
        place(7);
        // Clears earlier calls so that only the two selection reports remain.
        ShadowTextEntryInterface.calls.clear();

        field.setSelection(0);
        field.setSelection(field.length());

        List<NativeCall> calls = ShadowTextEntryInterface.calls;
        assertEquals(2, calls.size());
        assertEquals(7L, calls.get(0).args.get(0));
        float firstLine = (Float) calls.get(0).args.get(1);
        float secondLine = (Float) calls.get(1).args.get(1);
        // The caret on the second line reports a larger second argument than the caret on the
        // first line.
        assertTrue(secondLine > firstLine);
        // The fourth argument matches the height of the laid-out text.
        assertEquals((float) field.getLayout().getHeight(), (Float) calls.get(1).args.get(3), 0.01f);
    }

    @Test
    public void keyboardTypesGiveTheirInputTypes() {
        int text = InputType.TYPE_CLASS_TEXT;
        // Email and password add a variation to TYPE_CLASS_TEXT, while numeric and phone use their
        // own classes.
        assertEquals(text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                begin(10, "", 1, KeyboardType.EMAILADDRESS).getInputType());
        assertEquals(text | InputType.TYPE_TEXT_VARIATION_PASSWORD, begin(11, "", 1, KeyboardType.PASSWORD).getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER, begin(12, "", 1, KeyboardType.NUMERIC).getInputType());
        assertEquals(InputType.TYPE_CLASS_PHONE, begin(13, "", 1, KeyboardType.PHONE).getInputType());
        assertEquals(text, begin(14, "", 1, KeyboardType.DEFAULT).getInputType());
        // More than one line adds TYPE_TEXT_FLAG_MULTI_LINE to the default text type.
        assertEquals(text | InputType.TYPE_TEXT_FLAG_MULTI_LINE, begin(15, "", 3, KeyboardType.DEFAULT).getInputType());
    }
}
