/*
 * Hosts the painter's OpenGL surface and carries out, for the native delegates, the work that
 * needs an activity: camera, movie playback, recording, pickers, sharing, notes and permissions.
 * Requests that may arrive off the main thread are posted with runOnUiThread, GL work is queued to
 * the surface view's GL thread, and answers come back through onActivityResult and
 * onRequestPermissionsResult. For the camera preview, cameraInit opens the camera, the renderer
 * makes a texture on the GL thread, CameraHandler passes it to the main thread and
 * startCameraPreview starts the preview and reports to VideoCapture. A movie is played by a
 * MediaPlayer drawing into a Surface over the renderer's texture, and each frame reports its
 * timestamp and asks for a render. onPause stops motion and gives back the camera, remembering to
 * restart the preview after onResume.
 */
package co.ralnovan.chameleon;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.webkit.MimeTypeMap;

import co.ralnovan.chameleon.delegates.GestureRecordPlayback;
import co.ralnovan.chameleon.delegates.VideoCapture;
import co.ralnovan.chameleon.storefinder.StoreFinderActivity;
import co.ralnovan.chameleon.util.IntentRequest;
import co.ralnovan.chameleon.util.PermissionRequest;
import co.ralnovan.chameleon.video.CameraRetro;
import co.ralnovan.chameleon.video.CameraUtils;
import co.ralnovan.chameleon.video.VideoEncoderThread;
import co.ralnovan.generated.mediaPainter.DjinniVectorI2;
import co.ralnovan.generated.mediaPainter.PhotoHandler;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

/**
 * The launcher activity. It hosts the painter's GL surface and splash, hands itself to
 * MainApplication (which builds or updates the MediaPainter), and carries out the delegates'
 * requests that need an activity: camera, movies, notes, sharing, photos, the store finder and
 * permissions, answering them from its activity and permission results.
 */
public class MainActivity extends AppCompatActivity implements IMediaPainterActivity, ICameraOperations {
    private static final String TAG = "MainActivity";

    /**
     * Request codes handled below only when IntentRequest or PermissionRequest has not already
     * claimed the result; a code a helper claims never reaches these branches.
     */
    private static final int REQUEST_NOTE = 1;
    private static final int REQUEST_SHARE = 2;
    private static final int REQUEST_PHOTO = 3;
    private static final int REQUEST_STORE_FINDER = 4;
    private static final int REQUEST_MAP_PERMISSION = 5;
    private static final int REQUEST_CAMERA_PERMISSION = 6;

    // A movie frame is stepped by this much in single-frame mode.
    private static final int SINGLE_FRAME_STEP_MS = 1000 / 30;

    /**
     * Outlives the activity, so a recording carries on when the surface is recreated.
     */
    private static final VideoEncoderThread sVideoEncoder = new VideoEncoderThread();

    private GLSurfaceView mSurfaceView;
    private GLSurfaceRenderer mSurfaceRenderer;
    /**
     * Given to the renderer so the GL thread can post the new camera texture back to the main
     * thread.
     */
    private CameraHandler mCameraHandler;
    /**
     * Owns the camera; a non-null mCamera means it is open, which is what onPause tests.
     */
    private CameraRetro mCameraRetro;
    private PermissionRequest mPermissionRequests;
    private IntentRequest mIntentRequests;

    /**
     * The pending selectPhoto handler, kept until the picker answers; a second selectPhoto before
     * then replaces it, and the first handler is never answered.
     */
    private PhotoHandler mPhotoHandler;

    /**
     * The player and its Surface are set together only after prepare succeeds and cleared together
     * in stopMoviePlayer, so null means no movie is playing.
     */
    private MediaPlayer mMoviePlayer;
    private Surface mMovieSurface;
    /**
     * Outlives a single movie: a movie started while this is set is paused straight away.
     */
    private boolean mSingleFrameMode;

    // A preview that ran when the activity paused is restarted on the first frame after resuming.
    private boolean mResumePreview;

    /**
     * Receives the camera texture from the GL thread (message 1) and starts the camera preview on
     * it, on the main thread.
     */
    static class CameraHandler extends Handler {
        /**
         * The only message code handled; any other what is ignored.
         */
        static final int MSG_SET_SURFACE_TEXTURE = 1;

        /**
         * Held weakly so a message still queued on the main looper does not keep a destroyed
         * activity alive; if it has been collected the message is dropped.
         */
        private final WeakReference<MainActivity> mActivity;

        CameraHandler(MainActivity activity) {
            // Bound to the main looper, so startCameraPreview runs on the main thread whichever
            // thread sent the message.
            super(Looper.getMainLooper());
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            if (activity != null && msg.what == MSG_SET_SURFACE_TEXTURE) {
                activity.startCameraPreview((SurfaceTexture) msg.obj);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPermissionRequests = new PermissionRequest(this);
        mIntentRequests = new IntentRequest(this);
        mCameraRetro = new CameraRetro(this);
        // Built before the renderer, which is handed this handler.
        mCameraHandler = new CameraHandler(this);

        mSurfaceView = findViewById(R.id.surfaceView);
        mSurfaceRenderer = new GLSurfaceRenderer(mCameraHandler, sVideoEncoder, this, mSurfaceView);
        // GLSurfaceView requires the client version to be set before setRenderer.
        mSurfaceView.setEGLContextClientVersion(2);
        mSurfaceView.setPreserveEGLContextOnPause(true);
        mSurfaceView.setRenderer(mSurfaceRenderer);
        // Nothing is drawn unless requestRender is called, which is why frame listeners, resume
        // and the record calls all request a render.
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Gesture record and playback is built with each activity, which it keeps weakly.
        new GestureRecordPlayback(this);
        MainApplication app = MainApplication.getInstance();
        app.onMediaPainterActivityCreated(this);
        // A recreated activity joins a painter that has already booted.
        if (app.startupComplete) {
            findViewById(R.id.splash).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the GL thread paused in onPause.
        mSurfaceView.onResume();
        // The motion sensors follow the activity; a painter that closeApplication terminated has
        // no configuration and no motion left.
        MediaPainter painter = MainApplication.getInstance().mMediaPainter;
        // Motion is only started when the painter still has a configuration, mirroring the check
        // in onPause.
        if (painter.getConfiguration() != null) {
            painter.startMotion();
        }
        if (mResumePreview) {
            mResumePreview = false;
            // The renderer restarts the preview from this flag on its next frame; in when-dirty
            // mode setting the flag draws nothing, so a render is requested.
            mSurfaceRenderer.doDelayedstartVideoPreview = true;
            mSurfaceView.requestRender();
        }
    }

    @Override
    protected void onPause() {
        MediaPainter painter = MainApplication.getInstance().mMediaPainter;
        if (painter.getConfiguration() != null) {
            painter.stopMotion();
        }
        // The camera is given back while paused; the textures go with the GL context.
        if (mCameraRetro.mCamera != null) {
            // Set before the release so onResume knows a preview was running.
            mResumePreview = true;
            cameraRelease();
        }
        // Only a playing movie is paused, and onResume does not restart it; it stays paused until
        // resumed from the native side.
        if (mMoviePlayer != null && mMoviePlayer.isPlaying()) {
            pauseMoviePlayer();
        }
        // The renderer's notice is queued to the GL thread, where its state lives, before the GL
        // thread itself is paused.
        mSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mSurfaceRenderer.notifyPausing();
            }
        });
        mSurfaceView.onPause();
        super.onPause();
    }

    // IMediaPainterActivity

    @Override
    public GLSurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    @Override
    public GLSurfaceRenderer getSurfaceRenderer() {
        return mSurfaceRenderer;
    }

    @Override
    public ICameraOperations getCamera() {
        return this;
    }

    @Override
    public PermissionRequest getPermissionRequests() {
        return mPermissionRequests;
    }

    @Override
    public IntentRequest getIntentRequests() {
        return mIntentRequests;
    }

    @Override
    public MainActivity getActivity() {
        return this;
    }

    /**
     * The painter has booted: the splash goes, and the device is described to analytics once per
     * process.
     */
    @Override
    public void mediaPainterInitComplete() {
        // The splash is a view, so the change goes through the main thread even when the painter
        // reports from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.splash).setVisibility(View.GONE);
                MainApplication app = MainApplication.getInstance();
                // startupComplete lives in the application, so the device analytics run once per
                // process even when a recreated activity sees init complete again.
                if (!app.startupComplete) {
                    app.startupComplete = true;
                    app.deviceSpecAnalytics.analyseSpec(MainActivity.this);
                }
            }
        });
    }

    /**
     * Steps the paused movie on by one frame; the frame's arrival draws it.
     */
    @Override
    public void readyForNextSingleFrame() {
        if (mSingleFrameMode && mMoviePlayer != null) {
            // One step is 1000 / 30 = 33 ms by integer division; e.g. at 1000 ms of a 1020 ms
            // movie the next position 1033 reaches the duration, so the movie is stopped instead
            // of seeked.
            int next = mMoviePlayer.getCurrentPosition() + SINGLE_FRAME_STEP_MS;
            if (next >= mMoviePlayer.getDuration()) {
                stopMoviePlayer();
            } else {
                mMoviePlayer.seekTo(next);
            }
        }
    }

    /**
     * In single-frame mode the movie stays paused and moves only on readyForNextSingleFrame.
     */
    @Override
    public void enableSingleFrameMode(boolean enable) {
        mSingleFrameMode = enable;
        if (enable) {
            // Both calls do nothing without a player, but the flag is kept, so the next movie
            // starts paused.
            pauseMoviePlayer();
        } else {
            resumeMoviePlayer();
        }
    }

    @Override
    public void startMoviePlayer(String uri, SurfaceTexture surfTexture) {
        final VideoCapture videoCapture = VideoCapture.sSingleton.get();
        final MediaPlayer player = new MediaPlayer();
        // Wraps the renderer's texture so the decoder's frames land on it.
        final Surface surface = new Surface(surfTexture);
        try {
            player.setDataSource(uri);
            player.setSurface(surface);
            surfTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    // Position is in ms and is scaled to µs, e.g. 1500 ms becomes 1500000; the
                    // render request lets the when-dirty renderer pick up the new frame.
                    videoCapture.movieFrameAvailable(player.getCurrentPosition() * 1000L);
                    mSurfaceView.requestRender();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Reaching the end of the movie ends the session the same way an explicit stop
                    // does.
                    stopMoviePlayer();
                }
            });
            // Synchronous prepare; a bad URI or unreadable source throws here and is handled
            // below.
            player.prepare();
        } catch (IOException | RuntimeException e) {
            Crashlytics.log(Log.DEBUG, TAG, "startMoviePlayer : can't play " + uri + ": " + e);
            // On failure the player and surface are released, failure is reported with a zero size
            // and duration, and the renderer drops the texture with success false; the fields are
            // never set, so nothing else sees this player.
            player.release();
            surface.release();
            videoCapture.playbackStarted(false, 0, 0, 0);
            destroyMovieTexture(false);
            return;
        }
        mMoviePlayer = player;
        mMovieSurface = surface;
        player.start();
        // Size is read after prepare; the duration is converted from ms to µs like the frame
        // times.
        videoCapture.playbackStarted(true, player.getVideoWidth(), player.getVideoHeight(), player.getDuration() * 1000L);
        if (mSingleFrameMode) {
            // In single-frame mode the movie is started and paused at once, then moved only by
            // readyForNextSingleFrame.
            pauseMoviePlayer();
        }
    }

    /**
     * Ends the playback session; the renderer drops the player texture and reports the end.
     */
    @Override
    public void stopMoviePlayer() {
        // Makes a second stop, such as completion followed by a native stop, a no-op.
        if (mMoviePlayer == null) {
            return;
        }
        mMoviePlayer.release();
        mMoviePlayer = null;
        mMovieSurface.release();
        mMovieSurface = null;
        destroyMovieTexture(true);
    }

    private void destroyMovieTexture(final boolean success) {
        // The texture belongs to the GL context, so it is dropped on the GL thread.
        mSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mSurfaceRenderer.destroyVideoPlayerTexture(success);
            }
        });
    }

    @Override
    public void pauseMoviePlayer() {
        if (mMoviePlayer != null) {
            mMoviePlayer.pause();
            // Mirrors the player's state into VideoCapture for the native side.
            VideoCapture.sSingleton.get().mMoviePlayerPaused = true;
        }
    }

    @Override
    public void resumeMoviePlayer() {
        if (mMoviePlayer != null) {
            mMoviePlayer.start();
            VideoCapture.sSingleton.get().mMoviePlayerPaused = false;
            // Restarts drawing, which in when-dirty mode would otherwise wait for a frame
            // callback.
            mSurfaceView.requestRender();
        }
    }

    /**
     * time is in seconds.
     */
    @Override
    public void scrubMoviePlayerToTime(double time, boolean pause) {
        if (mMoviePlayer != null) {
            // Seconds become truncated ms, e.g. 2.5 gives 2500 and 0.0339 gives 33.
            mMoviePlayer.seekTo((int) (time * 1000.0));
            if (pause) {
                pauseMoviePlayer();
            } else {
                resumeMoviePlayer();
            }
        }
    }

    /**
     * The renderer starts the encoder on its next frame, on the GL thread.
     */
    @Override
    public void startVideoRecord(final String uri) {
        // Queued so the encoder is touched only on the GL thread; the render request makes sure a
        // frame follows on which the renderer acts.
        mSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mSurfaceRenderer.startVideoRecord(uri);
            }
        });
        mSurfaceView.requestRender();
    }

    @Override
    public void stopVideoRecord() {
        mSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mSurfaceRenderer.stopVideoRecord();
            }
        });
        mSurfaceView.requestRender();
    }

    /**
     * True when the camera may be used; otherwise the permission is asked for and false returned.
     */
    @Override
    public boolean getCameraPermission() {
        // Granted already means the camera can be used now.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is answered later in onRequestPermissionsResult; returning false makes
        // VideoCapture report the preview as failed at once, so the caller must try again after
        // granting.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        return false;
    }

    // ICameraOperations

    /**
     * Opens the back camera and describes it to analytics. Throws if no camera can be opened.
     */
    @Override
    public DjinniVectorI2 cameraInit() {
        // openCamera throws when no camera opens, and the analytics call is skipped in that case.
        DjinniVectorI2 previewSize = mCameraRetro.openCamera();
        MainApplication.getInstance().deviceSpecAnalytics.analyseCamera(this, mCameraRetro.mCamera);
        return previewSize;
    }

    @Override
    public void cameraRelease() {
        // Also used by onPause to give the camera back.
        mCameraRetro.releaseCamera();
    }

    /**
     * The picture is written and resized to fileName off the main thread; the preview, which
     * stops for a picture, starts again.
     */
    @Override
    public void takePhoto(final String fileName) {
        try {
            // With no open camera mCamera is null and the call throws a NullPointerException; it
            // and any failure of takePicture are RuntimeExceptions, reported below as a failed
            // capture.
            mCameraRetro.mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // The preview stops for a picture, so it is restarted before the photo is
                    // saved.
                    camera.startPreview();
                    // The file name travels as UTF-8 bytes next to the image data, both as byte
                    // arrays for the task.
                    new CameraUtils.AsyncPhotoTask().execute(fileName.getBytes(StandardCharsets.UTF_8), data);
                }
            });
        } catch (RuntimeException e) {
            Crashlytics.log(Log.DEBUG, TAG, "takePhoto : failed: " + e);
            VideoCapture.captureStillImageCompletedStatic(false);
        }
    }

    private void startCameraPreview(SurfaceTexture surfaceTexture) {
        VideoCapture videoCapture = VideoCapture.sSingleton.get();
        Camera camera = mCameraRetro.mCamera;
        // The camera can be released between cameraInit and the texture's arrival, for instance by
        // onPause; that is reported as a failed preview.
        if (camera == null) {
            videoCapture.previewStarted(false, null);
            return;
        }
        // Each camera frame asks for a render so the when-dirty renderer updates the texture.
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture texture) {
                mSurfaceView.requestRender();
            }
        });
        try {
            camera.setPreviewTexture(surfaceTexture);
            mCameraRetro.startPreview();
            videoCapture.previewStarted(true, camera);
        } catch (IOException | RuntimeException e) {
            Crashlytics.log(Log.DEBUG, TAG, "startCameraPreview : failed: " + e);
            videoCapture.previewStarted(false, null);
        }
    }

    // The delegates' requests

    public void selectPhoto(final PhotoHandler handler) {
        // Stored before the picker opens; answerPhotoSelection takes it from here.
        mPhotoHandler = handler;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.select_photo_title)), REQUEST_PHOTO);
            }
        });
    }

    public void shareContent(final String payload) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, payload);
                // Any result other than RESULT_OK is reported to the painter as a cancel.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.share_title)), REQUEST_SHARE);
            }
        });
    }

    /**
     * False when no application can send email.
     */
    public boolean sendEmail(String email, String subject, String text) {
        // The address is put into the mailto URI as it is, with no encoding.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // startActivity would throw if nothing handled the intent, so the result is checked first.
        if (intent.resolveActivity(getPackageManager()) == null) {
            return false;
        }
        startActivity(intent);
        return true;
    }

    /**
     * NoteActivity edits the note and leaves its thumbnail in the files directory as
     * <noteId>.png.
     */
    public void editNote(final String noteId, final String title, final String note) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, NoteActivity.class);
                intent.putExtra("note", note);
                intent.putExtra("project", title);
                // The thumbnail name is derived from noteId, e.g. note 7 gives 7.png.
                intent.putExtra("thumbnail", noteId + ".png");
                startActivityForResult(intent, REQUEST_NOTE);
            }
        });
    }

    /**
     * The renderer shuts its GL side down first; then the painter is terminated and the activity
     * finishes.
     */
    public void closeApplication() {
        // The order is GL thread, renderer shutdown, then main thread; terminate and finish run
        // only after the renderer calls back, and killing the process also discards the static
        // encoder and the application's startup state.
        mSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mSurfaceRenderer.requestShutdown(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainApplication.getInstance().mMediaPainter.terminate();
                                finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The store finder opens once the fine-location permission has been answered.
     */
    public void getMapPermission() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The answer arrives in onRequestPermissionsResult, which opens the store finder.
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_MAP_PERMISSION);
            }
        });
    }

    public boolean checkExternalStorageReadPermission() {
        // Only checks; nothing here asks for this permission.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission helper gets first claim on every result.
        if (mPermissionRequests.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            return;
        }
        if (requestCode == REQUEST_MAP_PERMISSION) {
            // Opens the finder whatever grantResults holds, granted or denied.
            startActivityForResult(new Intent(this, StoreFinderActivity.class), REQUEST_STORE_FINDER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results claimed by IntentRequest stop here.
        if (mIntentRequests.onActivityResult(requestCode, resultCode)) {
            return;
        }
        MediaPainter painter = MainApplication.getInstance().mMediaPainter;
        switch (requestCode) {
            case REQUEST_NOTE:
                // A cancelled or empty edit leaves the painter's note as it was.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    painter.getNotes().editComplete(data.getStringExtra("note"));
                }
                break;
            case REQUEST_SHARE:
                if (resultCode == Activity.RESULT_OK) {
                    painter.getShare().shareComplete("share");
                } else {
                    painter.getShare().shareCancel();
                }
                break;
            case REQUEST_PHOTO:
                // A cancelled pick or one with no data becomes null, which is answered as a
                // cancel.
                answerPhotoSelection(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
                break;
            case REQUEST_STORE_FINDER:
                // Left with its back button or the Back key, the finder's map is gone either way.
                painter.getStoreLocator().hideMap();
                break;
        }
    }

    /**
     * The chosen image is copied into the cache directory, so the handler gets a file path
     * whatever kind of URI the picker returned.
     */
    private void answerPhotoSelection(Uri uri) {
        PhotoHandler handler = mPhotoHandler;
        // Cleared before answering, so each handler is answered at most once and a result with
        // nothing pending is ignored.
        mPhotoHandler = null;
        if (handler == null) {
            return;
        }
        if (uri == null) {
            handler.selectPhotoCancel();
            return;
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        // An unknown type falls back to jpg, e.g. image/png gives selected_photo.png; the fixed
        // name means each pick overwrites the last copy.
        File photo = new File(getCacheDir(), "selected_photo." + (extension != null ? extension : "jpg"));
        // A null stream from the resolver fails on read with a NullPointerException, caught below
        // as a RuntimeException.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(photo)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            Crashlytics.log(Log.DEBUG, TAG, "answerPhotoSelection : can't read " + uri + ": " + e);
            handler.selectPhotoCancel();
            return;
        }
        // The handler always gets the copy's absolute path, never the picker's URI.
        handler.selectPhotoComplete(photo.getAbsolutePath());
    }
}
