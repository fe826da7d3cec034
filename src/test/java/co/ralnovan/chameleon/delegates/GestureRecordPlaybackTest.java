/*
 * Tests the gesture record/playback delegate under Robolectric by placing its control files in
 * external storage, starting the app, and then reading the delegate's answers. The playback file
 * holds the gestures to replay, and the presence of the record file turns recording on. Neither
 * file counts unless read permission was granted and both files were written before
 * AppRun.start(). Saving writes the engine's recorded gestures to a new file whose name is the
 * save time in milliseconds followed by RECORD_FILENAME.
 */
package co.ralnovan.chameleon.delegates;

import static co.ralnovan.engine.GestureRecordPlaybackStandIn.PLAYBACK_FILENAME;
import static co.ralnovan.engine.GestureRecordPlaybackStandIn.RECORD_FILENAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.engine.GestureRecordPlaybackStandIn;
import co.ralnovan.engine.NativeEngine;
import co.ralnovan.generated.mediaPainter.GestureRecordPlaybackDelegate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GestureRecordPlaybackTest {
    private final File storage = Environment.getExternalStorageDirectory();

    private void writeFiles() throws IOException {
        // Creates the storage directory first, so the two writes below have a parent directory to
        // land in.
        storage.mkdirs();
        // The playback text uses CRLF line endings and has no final newline; the delegate is
        // expected to hand it back as "tap 1 2\nswipe 3 4\n", with one LF closing every line.
        Files.write(new File(storage, PLAYBACK_FILENAME).toPath(), "tap 1 2\r\nswipe 3 4".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(storage, RECORD_FILENAME).toPath(), "30".getBytes(StandardCharsets.UTF_8));
    }

    private static void grantRead() {
        // Grants the permission on the application shadow; tests that skip this call run without
        // READ_EXTERNAL_STORAGE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void filesTurnPlaybackAndRecordingOnAndRecordedGesturesAreSaved() throws IOException {
        grantRead();
        writeFiles();
        AppRun.start();
        GestureRecordPlaybackDelegate gestures = AppRun.delegate(GestureRecordPlaybackDelegate.class);
        GestureRecordPlaybackStandIn standIn = NativeEngine.standIn(GestureRecordPlaybackStandIn.class);
        // Start-up must initialise the engine's gesture object exactly once.
        assertEquals(1, standIn.getInitialiseCount());

        assertTrue(gestures.getPlaybackEnabled());
        assertTrue(gestures.getRecordingEnabled());
        assertEquals("tap 1 2\nswipe 3 4\n", gestures.getPlaybackGestures());

        // Sets what the engine reports as recorded, so the saved file's content can be checked
        // against it.
        standIn.recordedGestures = "tap 5 6\n";
        long before = System.currentTimeMillis();
        gestures.saveRecordedGestures();
        long after = System.currentTimeMillis();
        // Lists only the timestamped copies: names that end in RECORD_FILENAME but are not the
        // control file itself.
        String[] saved = storage.list((dir, name) -> name.endsWith(RECORD_FILENAME) && !name.equals(RECORD_FILENAME));
        assertEquals(Arrays.toString(saved), 1, saved.length);
        // Strips the suffix and reads the rest as milliseconds; for example, "12345" +
        // RECORD_FILENAME gives 12345.
        long millis = Long.parseLong(saved[0].substring(0, saved[0].length() - RECORD_FILENAME.length()));
        // The name's time must fall between the clock readings taken on either side of the save.
        assertTrue(millis >= before && millis <= after);
        assertEquals("tap 5 6\n", new String(Files.readAllBytes(new File(storage, saved[0]).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutReadPermissionBothStayOffAndNothingIsRead() throws IOException {
        // The files exist here, but no permission was granted.
        writeFiles();
        AppRun.start();
        GestureRecordPlaybackDelegate gestures = AppRun.delegate(GestureRecordPlaybackDelegate.class);
        NativeEngine.standIn(GestureRecordPlaybackStandIn.class).recordedGestures = "tap 5 6\n";

        assertFalse(gestures.getPlaybackEnabled());
        assertFalse(gestures.getRecordingEnabled());
        assertEquals("", gestures.getPlaybackGestures());
        gestures.saveRecordedGestures();
        // Only the two files written above remain, so nothing was saved.
        assertEquals(2, storage.list().length);
    }

    @Test
    public void withoutFilesBothStayOffAndTheGettersAnswerEmpty() {
        grantRead();
        AppRun.start();
        GestureRecordPlaybackDelegate gestures = AppRun.delegate(GestureRecordPlaybackDelegate.class);

        assertFalse(gestures.getPlaybackEnabled());
        assertFalse(gestures.getRecordingEnabled());
        assertEquals("", gestures.getPlaybackGestures());
        // With no record file, the time to record is also the empty string.
        assertEquals("", gestures.getTimeToRecord());
    }

    @Test
    public void playbackReadsItsFileAfterTheActivityIsRecreated() throws IOException {
        grantRead();
        writeFiles();
        ActivityController<MainActivity> controller = AppRun.startController();
        // recreate() replaces the activity; the delegate fetched afterwards must still read the
        // playback file.
        controller.recreate();
        AppRun.idle();
        // Gives the first activity, which the test no longer reaches, a chance to be collected, so
        // the check can't lean on it still existing.
        System.gc();

        assertEquals("tap 1 2\nswipe 3 4\n", AppRun.delegate(GestureRecordPlaybackDelegate.class).getPlaybackGestures());
    }
}
