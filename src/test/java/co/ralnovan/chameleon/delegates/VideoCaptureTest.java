/*
 * Tests the video capture delegate against the test runtime's camera, media player and media
 * codec. Extra shadows turn pictures into real JPEGs, make a camera that fails to open, let an
 * encoder end its stream, and count presented frames. Callbacks to the native library are recorded
 * in library.calls and read as text by calls() and last(). Preview, still capture, playback and
 * recording each start through the delegate. Surface renders or looper time then move them on, and
 * the recorded callbacks show each outcome.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.os.Looper;
import android.view.Surface;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.chameleon.video.CameraRetro;
import co.ralnovan.engine.NativeCall;
import co.ralnovan.engine.NativeEngine;
import co.ralnovan.engine.VideoCaptureStandIn;
import co.ralnovan.generated.mediaPainter.DjinniVectorI2;
import co.ralnovan.generated.mediaPainter.VideoCaptureDelegate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureTest {

    /** A camera whose pictures are real 2560x1440 JPEGs (Robolectric's gives empty data). */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Each picture is a blank 2560x1440 bitmap compressed to JPEG at quality 90. It goes
            // only to the jpeg callback; shutter and raw get nothing.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(2560, 1440, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** A camera held by another application: opening it throws, as on a device. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Every open(int) throws, so even with permission granted the preview cannot start.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** A surface-input encoder ends its stream on signalEndOfInputStream: an empty last buffer. */
    @Implements(MediaCodec.class)
    public static class ShadowSurfaceEncoder extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;

        @Implementation
        protected void signalEndOfInputStream() {
            // Queues an empty buffer flagged END_OF_STREAM on the codec's own input, so its output
            // reaches the end of the stream.
            codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    /** Counts the frames the encoder presents to its input surface. */
    @Implements(EGLExt.class)
    public static class ShadowCountingEGLExt {
        /**
         * The counter is static and atomic because the test thread reads it while the encoder
         * thread presents frames.
         */
        static final AtomicInteger presented = new AtomicInteger();

        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long time) {
            presented.incrementAndGet();
            return true;
        }
    }

    /** Frames come as external textures. */
    private static final String OES = List.of(GLES11Ext.GL_TEXTURE_EXTERNAL_OES).toString();

    private MainActivity activity;
    private VideoCaptureDelegate videoCapture;
    private VideoCaptureStandIn library;

    @Before
    public void setUp() {
        // A front camera first, so the back one has to be looked for.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK));
        // Permission is granted up front so the preview starts; the busy-camera test denies it
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // AsyncTasks run at once on the calling thread, so idling is enough to see their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = AppRun.start();
        videoCapture = AppRun.delegate(VideoCaptureDelegate.class);
        // Records every callback the delegate makes to the native library.
        library = NativeEngine.standIn(VideoCaptureStandIn.class);
    }

    @Test
    public void previewRunsOnTheBackCameraUntilStopped() {
        videoCapture.startVideoPreview();
        AppRun.idle();

        // The back camera, id 1, is opened, and the start reports the external target, a 640x480
        // size and 30.0.
        assertEquals("startVideoPreviewCompleted(true, " + OES + ", 640x480, 30.0)", last("startVideoPreviewCompleted"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera opened = camera();
        ShadowCamera camera = shadowOf(opened);
        assertTrue(camera.isPreviewing());
        // Display orientation stays 0 even though both camera infos give 90.
        assertEquals(0, camera.getDisplayOrientation());
        // No picture size reaches 1920x1080 here (320x240, 640x480, 800x600): the widest is taken.
        assertEquals(800, opened.getParameters().getPictureSize().width);

        // A camera frame asks for a render, which hands the texture on.
        activity.getSurfaceView().requestRender();
        AppRun.idle();
        // The last recorded call is the frame report. Its arguments at positions 0, 1 and 3 are
        // checked, and position 2 is skipped.
        NativeCall frame = library.calls.get(library.calls.size() - 1);
        assertEquals(List.of("videoTexureUpdated", 1.0, activity.getSurfaceRenderer().mCameraTextureId, List.of(640, 480, -1)),
                List.of(frame.method, frame.args.get(0), frame.args.get(1), frame.args.get(3)));
        assertTrue(((VideoCapture) videoCapture).isPreviewing);

        videoCapture.stopVideoPreview();
        AppRun.idle();
        // Stopping releases the camera, clears isPreviewing and reports the session as complete.
        assertTrue(camera.isReleased());
        assertFalse(((VideoCapture) videoCapture).isPreviewing);
        assertEquals("videoPreviewSessionCompleted(true)", last("videoPreviewSessionCompleted"));
    }

    @Test
    @Config(shadows = ShadowJpegCamera.class)
    public void stillPhotoIsWrittenAtTheDevicesPhotoSize() {
        videoCapture.startVideoPreview();
        AppRun.idle();
        File photo = new File(activity.getFilesDir(), "still.jpg");

        videoCapture.captureStillImage(photo.getPath());
        AppRun.idle();

        assertEquals("captureStillImageCompleted(true)", last("captureStillImageCompleted"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        // The 2560x1440 picture is written at 1920x1080, and the preview keeps running after the
        // capture.
        assertEquals(1920, bounds.outWidth);
        assertEquals(1080, bounds.outHeight);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void pictureThatCannotBeDecodedReportsFailure() {
        // Robolectric's camera answers with empty picture data.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        videoCapture.startVideoPreview();
        AppRun.idle();

        videoCapture.captureStillImage(new File(activity.getFilesDir(), "still.jpg").getPath());
        AppRun.idle();

        assertEquals("captureStillImageCompleted(false)", last("captureStillImageCompleted"));
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void cameraThatIsNotPermittedOrCannotOpenReportsFalse() {
        // A failed start reports false with no targets, a 0x0 size and 0.0.
        String failed = "startVideoPreviewCompleted(false, [], 0x0, 0.0)";
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        videoCapture.startVideoPreview();
        AppRun.idle();
        // With permission denied, the delegate asks for CAMERA and reports failure at once,
        // without waiting for an answer.
        assertEquals(List.of(failed), calls());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        videoCapture.startVideoPreview();
        AppRun.idle();
        // Once permission is granted, ShadowBusyCamera's open still throws, so a second identical
        // failure is reported.
        assertEquals(List.of(failed, failed), calls());
    }

    @Test
    public void movieIsSteppedOrPlayedToItsEndAndAnUnplayableOneReportsFalse() {
        String movie = new File(activity.getFilesDir(), "movie.mp4").getPath();
        // A 2000 ms movie is registered for the path, and the create listener keeps the shadow of
        // each player the delegate makes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie), new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        videoCapture.startVideoPlayback(movie);
        AppRun.idle();
        assertEquals("startVideoPlaybackCompleted(true, " + OES + ", 0x0)", last("startVideoPlaybackCompleted"));

        // In single-frame mode the movie stays paused and each frame steps it by 1/30 s.
        videoCapture.jumpPlayback(1.95, false);
        AppRun.idle();
        videoCapture.singleFrameMode(true);
        videoCapture.readyForNextSingleFrame();
        AppRun.idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        // Jumping to 1.95 s gives 1950 ms, and one step of 1/30 s adds about 33 ms, so the
        // position reads 1983.
        assertEquals(1983, players.get(0).getCurrentPositionRaw());
        // A further step from 1983 ms would pass the 2000 ms end, so this frame ends the session
        // instead.
        videoCapture.readyForNextSingleFrame();
        AppRun.idle();
        assertEquals("videoPlaybackSessionCompleted(true)", last("videoPlaybackSessionCompleted"));

        videoCapture.singleFrameMode(false);
        videoCapture.startVideoPlayback(movie);
        AppRun.idle();
        // In normal mode the player runs, so 2000 ms of looper time plays it to its end and
        // reports a second completed session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, calls().stream().filter("videoPlaybackSessionCompleted(true)"::equals).count());

        String broken = new File(activity.getFilesDir(), "broken.mp4").getPath();
        // Setting this path as the data source throws, so both the start and the session report
        // false.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unsupported format"));
        videoCapture.startVideoPlayback(broken);
        AppRun.idle();
        assertEquals("startVideoPlaybackCompleted(false, [], 0x0)", last("startVideoPlaybackCompleted"));
        assertEquals("videoPlaybackSessionCompleted(false)", last("videoPlaybackSessionCompleted"));
    }

    @Test
    @Config(shadows = ShadowSurfaceEncoder.class)
    public void recordingSizeFollowsThePreviewAndStopsAfterSixSeconds() throws Exception {
        // Keeps each format the delegate configures the encoder with, in order.
        List<MediaFormat> formats = addEncoder();
        videoCapture.startVideoPreview();
        AppRun.idle();

        long start = System.currentTimeMillis();
        videoCapture.startVideoRecording(new File(activity.getFilesDir(), "sd.mp4").getPath());
        AppRun.idle();
        assertEquals("startVideoRecordingCompleted(true)", last("startVideoRecordingCompleted"));
        // The camera's frames, until the renderer ends the recording (it times it by the clock).
        renderUntil(() -> calls().contains("videoRecordingSessionCompleted(true)"));
        // The recording ran for at least six seconds of wall time before ending on its own.
        assertTrue(System.currentTimeMillis() - start >= 6000);
        assertEquals("videoRecordingSessionCompleted(true)", last("videoRecordingSessionCompleted"));
        // The 640x480 preview is recorded at 640x480 and 2,000,000 bit/s.
        assertFormat(640, 480, 2000000, formats.get(0));
        // Waits for the encoder thread to end, so the next recording starts with none running.
        awaitEncoderThreadEnd();

        // A 1280-wide preview records 720p, here until stopped.
        VideoCapture.mCameraPreviewsize = new DjinniVectorI2(1280, 720);
        videoCapture.startVideoRecording(new File(activity.getFilesDir(), "hd.mp4").getPath());
        AppRun.idle();
        videoCapture.stopVideoRecording();
        AppRun.idle();
        awaitEncoderThreadEnd();
        assertEquals(2, calls().stream().filter("videoRecordingSessionCompleted(true)"::equals).count());
        // 1280x720 is recorded at 4,000,000 bit/s, double the 640x480 rate.
        assertFormat(1280, 720, 4000000, formats.get(1));
    }

    @Test
    @Config(shadows = {ShadowSurfaceEncoder.class, ShadowCountingEGLExt.class})
    public void aRecordingThatCannotStartEndsSoTheNextOneRecords() throws Exception {
        addEncoder();
        videoCapture.startVideoPreview();
        AppRun.idle();
        // Its folder does not exist, so the movie file can't be created.
        videoCapture.startVideoRecording(new File(activity.getFilesDir(), "missing/bad.mp4").getPath());
        // The failed start still ends with a false session report, which arrives before the next
        // recording begins.
        renderUntil(() -> calls().contains("videoRecordingSessionCompleted(false)"));

        // Reset so that only the frames of the second recording are counted.
        ShadowCountingEGLExt.presented.set(0);
        videoCapture.startVideoRecording(new File(activity.getFilesDir(), "good.mp4").getPath());
        // Three presented frames show the second encoder received input before it is stopped.
        renderUntil(() -> ShadowCountingEGLExt.presented.get() >= 3);
        videoCapture.stopVideoRecording();
        renderUntil(() -> calls().contains("videoRecordingSessionCompleted(true)"));
        // subList(1, 5) skips the preview's start report at index 0. Both recordings report their
        // start as true, and the first then ends false.
        assertEquals(List.of("startVideoRecordingCompleted(true)", "videoRecordingSessionCompleted(false)",
                "startVideoRecordingCompleted(true)", "videoRecordingSessionCompleted(true)"), calls().subList(1, 5));
    }

    /** A video encoder whose formats are kept as it is configured. */
    private static List<MediaFormat> addEncoder() {
        List<MediaFormat> formats = new ArrayList<>();
        // process does nothing, because only the formats passed to onConfigured are checked.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        formats.add(format);
                    }
                }));
        return formats;
    }

    /** Camera frames, a render each, until done holds (the encoder runs on its own thread); fails after 10 s. */
    private void renderUntil(BooleanSupplier done) throws InterruptedException {
        long start = System.currentTimeMillis();
        // Polls the condition between renders; each render hands a camera frame on, and the 20 ms
        // sleep gives the encoder thread time.
        while (!done.getAsBoolean()) {
            // Fails the test if ten seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() - start < 10000);
            activity.getSurfaceView().requestRender();
            AppRun.idle();
            Thread.sleep(20);
        }
    }

    private static Camera.CameraInfo cameraInfo(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        return info;
    }

    private Camera camera() {
        // Reads the camera held by the activity's mCameraRetro field, as the delegate opened it.
        return ((CameraRetro) ReflectionHelpers.getField(activity, "mCameraRetro")).mCamera;
    }

    private static void assertFormat(int width, int height, int bitRate, MediaFormat format) {
        assertEquals(List.of(width, height, bitRate), List.of(format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT), format.getInteger(MediaFormat.KEY_BIT_RATE)));
    }

    private static void awaitEncoderThreadEnd() throws InterruptedException {
        // Joins any thread named VideoEncoderThread for up to 5 s and fails if it is still alive.
        // When no such thread exists, nothing is checked.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("VideoEncoderThread")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /** The library's callbacks but the frames, sizes as WxH. */
    private List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (NativeCall call : library.calls) {
            // Frame reports are left out because their number depends on how many renders ran.
            if (!call.method.equals("videoTexureUpdated")) {
                calls.add(text(call));
            }
        }
        return calls;
    }

    private String last(String method) {
        // Keeps overwriting, so the latest matching call wins, and the result is null if the
        // method was never called.
        String found = null;
        for (NativeCall call : library.calls) {
            if (call.method.equals(method)) {
                found = text(call);
            }
        }
        return found;
    }

    private static String text(NativeCall call) {
        StringJoiner text = new StringJoiner(", ", call.method + "(", ")");
        for (Object arg : call.args) {
            // Sizes print as WxH, for example 640x480, and every other argument uses
            // String.valueOf.
            DjinniVectorI2 size = arg instanceof DjinniVectorI2 ? (DjinniVectorI2) arg : null;
            text.add(size != null ? size.getX() + "x" + size.getY() : String.valueOf(arg));
        }
        return text.toString();
    }
}
