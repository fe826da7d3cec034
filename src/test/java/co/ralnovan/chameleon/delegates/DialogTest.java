/*
 * Exercises the dialog delegate through the AlertDialogs it shows, with Answers playing the
 * library's handler and recording every reply in order. Plain dialogs answer "yes" or "no" through
 * dialogComplete. Prompts answer the typed text, or "cancel" through dialogCancel when the field
 * is empty or the prompt is dismissed. Every button press idles afterwards, so replies posted to
 * the main looper are recorded before the assertions.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.generated.mediaPainter.DialogDelegate;
import co.ralnovan.generated.mediaPainter.DialogHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /** Plays the native library's handler: "cancel" stands for dialogCancel(). */
    static class Answers extends DialogHandler {
        /**
         * Replies in arrival order, so a duplicate or a missing reply shows up as a list mismatch.
         */
        final List<String> received = new ArrayList<>();

        @Override
        public void dialogComplete(String result) {
            received.add(result);
        }

        @Override
        public void dialogCancel() {
            received.add("cancel");
        }
    }

    private DialogDelegate dialogs;
    private final Answers answers = new Answers();

    @Before
    public void startApp() {
        // The delegate only exists after the app has booted.
        AppRun.start();
        dialogs = AppRun.delegate(DialogDelegate.class);
    }

    private static void press(AlertDialog dialog, int button) {
        // performClick goes through the button's own listener, as a tap would.
        dialog.getButton(button).performClick();
        AppRun.idle();
    }

    @Test
    public void confirmingADialogAnswersYes() {
        // The arguments are title, message, confirm label, cancel label and handler.
        dialogs.showDialog("Delete", "Delete this project?", "Delete", "Keep", answers);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this project?", shadowOf(dialog).getMessage().toString());
        assertEquals("Delete", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        press(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("yes"), answers.received);
    }

    @Test
    public void cancelOrBackAnswersNoAndAnEmptyCancelLabelGivesOneButton() {
        dialogs.showDialog("Delete", "Delete this project?", "Delete", "Keep", answers);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("no"), answers.received);

        // An empty cancel label hides the negative button with GONE instead of showing it blank.
        dialogs.showDialog("Saved", "Your project was saved.", "OK", "", answers);
        assertEquals(View.GONE,
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // Back (or a touch outside) answers no as well.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        AppRun.idle();
        assertEquals(Arrays.asList("no", "no"), answers.received);
    }

    @Test
    public void promptCutsTheDefaultValueAndAnswersTheText() {
        // A length of 11 cuts "Living room walls" to its first 11 characters, "Living room".
        dialogs.showDialogPrompt("Name", "Name your project", "Living room walls", 11, "OK", "Cancel", answers);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        assertEquals("Living room", field.getText().toString());

        field.setText("Hall");
        // The reply is the field's text at the moment OK is pressed, not the default value.
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("Hall"), answers.received);
    }

    @Test
    public void promptWithAnEmptyFieldOrCancelledAnswersCancel() {
        // 20 is longer than "Hall", so nothing is cut.
        dialogs.showDialogPrompt("Name", "Name your project", "Hall", 20, "OK", "Cancel", answers);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("");
        // OK with an empty field answers cancel rather than an empty string.
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        dialogs.showDialogPrompt("Name", "Name your project", "Hall", 20, "OK", "Cancel", answers);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);

        dialogs.showDialogPrompt("Name", "Name your project", "Hall", 20, "OK", "Cancel", answers);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        AppRun.idle();

        // Each of the three ways out gives dialogCancel. A plain dialog would answer "no" through
        // dialogComplete instead.
        assertEquals(Arrays.asList("cancel", "cancel", "cancel"), answers.received);
    }
}
