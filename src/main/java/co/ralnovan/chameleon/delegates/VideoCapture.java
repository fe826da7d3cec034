package co.ralnovan.chameleon.delegates;

import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.util.Log;

import co.ralnovan.chameleon.GLSurfaceRenderer;
import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.generated.mediaPainter.DjinniVectorI2;
import co.ralnovan.generated.mediaPainter.VideoCaptureDelegate;
import co.ralnovan.generated.mediaPainter.VideoCaptureInterface;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Camera preview, still photos, movie playback and recording for the native side. The camera and
 * the movie player belong to the activity; their frames arrive as external OES textures that the
 * GLSurfaceRenderer updates on the GL thread, and every outcome is reported through mInterface.
 */
public class VideoCapture extends VideoCaptureDelegate {
    private static final String TAG = "VideoCapture";

    /**
     * The live instance, read by the renderer, the camera code and the photo task.
     */
    public static WeakReference<VideoCapture> sSingleton;

    /**
     * The preview size of the open camera; the renderer picks the recording size from it.
     */
    public static DjinniVectorI2 mCameraPreviewsize = new DjinniVectorI2(0, 0);

    public VideoCaptureInterface mInterface;

    // Preview state, set by the renderer on each camera frame and cleared when the preview stops.
    public boolean isPreviewing;

    // Playback state, kept up to date by the activity's movie player.
    public boolean mMoviePlayerPaused;
    public long mFramePresentationTimeUs;
    public long mVideoPlayerMovieDuration;
    public int mVideoPlayerFrameIndex;
    private boolean mPlayingBack;
    private DjinniVectorI2 mMovieSize = new DjinniVectorI2(0, 0);

    private WeakReference<IMediaPainterActivity> activity;

    public VideoCapture(IMediaPainterActivity activity) {
        this.activity = new WeakReference<>(activity);
        mInterface = VideoCaptureInterface.Register(this);
        sSingleton = new WeakReference<>(this);
    }

    public void updateActivity(IMediaPainterActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public void terminate() {
        VideoCaptureInterface.Release();
    }

    /**
     * Frames are delivered as external textures, whatever the camera's or movie's pixel format.
     */
    private static ArrayList<Integer> textureFormat() {
        ArrayList<Integer> format = new ArrayList<>();
        format.add(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        return format;
    }

    /**
     * Opens the camera here; the renderer then creates the camera texture on the GL thread and
     * hands it to the activity's camera handler, which starts the preview and calls
     * previewStarted. A camera that is not permitted or can't open is reported at once.
     */
    @Override
    public void startVideoPreview() {
        final IMediaPainterActivity a = activity.get();
        try {
            if (!a.getCameraPermission()) {
                throw new RuntimeException("No camera permission");
            }
            mCameraPreviewsize = a.getCamera().cameraInit();
        } catch (RuntimeException e) {
            Crashlytics.log(Log.DEBUG, TAG, "startVideoPreview : camera not available: " + e.getMessage());
            mInterface.startVideoPreviewCompleted(false, new ArrayList<Integer>(), new DjinniVectorI2(0, 0), 0.0f);
            return;
        }
        a.getSurfaceView().queueEvent(new Runnable() {
            @Override
            public void run() {
                a.getSurfaceRenderer().createCameraTextureAndInit();
            }
        });
    }

    /**
     * Called by the activity once the camera's preview runs on the renderer's texture, or failed
     * to start.
     */
    public void previewStarted(boolean success, Camera camera) {
        if (success) {
            mInterface.startVideoPreviewCompleted(true, textureFormat(), mCameraPreviewsize, camera.getParameters().getPreviewFrameRate());
        } else {
            mInterface.startVideoPreviewCompleted(false, new ArrayList<Integer>(), new DjinniVectorI2(0, 0), 0.0f);
        }
    }

    /**
     * Releases the camera, then the renderer drops the camera texture on the GL thread and ends
     * the session through handlePreviewSessionTermination.
     */
    @Override
    public void stopVideoPreview() {
        final IMediaPainterActivity a = activity.get();
        a.getCamera().cameraRelease();
        a.getSurfaceView().queueEvent(new Runnable() {
            @Override
            public void run() {
                a.getSurfaceRenderer().destroyCameraTexture();
            }
        });
    }

    public static void handlePreviewSessionTermination(boolean success) {
        VideoCapture videoCapture = sSingleton.get();
        videoCapture.isPreviewing = false;
        videoCapture.mInterface.videoPreviewSessionCompleted(success);
    }

    @Override
    public void captureStillImage(String path) {
        activity.get().getCamera().takePhoto(path);
    }

    public static void captureStillImageCompletedStatic(boolean success) {
        sSingleton.get().mInterface.captureStillImageCompleted(success);
    }

    /**
     * The player texture is created on the GL thread, then the activity's movie player plays the
     * file onto it and calls playbackStarted.
     */
    @Override
    public void startVideoPlayback(final String path) {
        final IMediaPainterActivity a = activity.get();
        a.getSurfaceView().queueEvent(new Runnable() {
            @Override
            public void run() {
                final android.graphics.SurfaceTexture surfaceTexture = a.getSurfaceRenderer().createVideoPlayerTexture();
                a.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        a.startMoviePlayer(path, surfaceTexture);
                    }
                });
            }
        });
    }

    /**
     * Called by the activity's movie player once the movie is prepared and playing, or failed.
     */
    public void playbackStarted(boolean success, int width, int height, long durationUs) {
        mPlayingBack = success;
        mMoviePlayerPaused = false;
        mFramePresentationTimeUs = 0;
        mVideoPlayerFrameIndex = 0;
        mVideoPlayerMovieDuration = durationUs;
        mMovieSize = new DjinniVectorI2(width, height);
        mInterface.startVideoPlaybackCompleted(success, success ? textureFormat() : new ArrayList<Integer>(), mMovieSize);
    }

    /**
     * Called by the activity's movie player for each new frame on the player texture.
     */
    public void movieFrameAvailable(long presentationTimeUs) {
        mFramePresentationTimeUs = presentationTimeUs;
        mVideoPlayerFrameIndex++;
    }

    public static void handlePlaybackSessionTermination(boolean success) {
        VideoCapture videoCapture = sSingleton.get();
        videoCapture.mPlayingBack = false;
        videoCapture.mInterface.videoPlaybackSessionCompleted(success);
    }

    @Override
    public void stopVideoPlayback() {
        final IMediaPainterActivity a = activity.get();
        a.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                a.stopMoviePlayer();
            }
        });
    }

    @Override
    public void pausePlayback() {
        final IMediaPainterActivity a = activity.get();
        a.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                a.pauseMoviePlayer();
            }
        });
    }

    @Override
    public void resumePlayback() {
        final IMediaPainterActivity a = activity.get();
        a.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                a.resumeMoviePlayer();
            }
        });
    }

    /**
     * time is in seconds; resume false leaves the movie paused at that time.
     */
    @Override
    public void jumpPlayback(final double time, final boolean resume) {
        final IMediaPainterActivity a = activity.get();
        a.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                a.scrubMoviePlayerToTime(time, !resume);
            }
        });
    }

    @Override
    public void singleFrameMode(final boolean enabled) {
        final IMediaPainterActivity a = activity.get();
        a.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                a.enableSingleFrameMode(enabled);
            }
        });
    }

    @Override
    public void readyForNextSingleFrame() {
        final IMediaPainterActivity a = activity.get();
        a.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                a.readyForNextSingleFrame();
            }
        });
    }

    @Override
    public void startVideoRecording(String path) {
        activity.get().startVideoRecord(path);
    }

    @Override
    public void stopVideoRecording() {
        activity.get().stopVideoRecord();
    }

    /**
     * Called by the video encoder once the movie file is finished, or when recording failed. A
     * session the encoder ended by itself ends the renderer's recording too.
     */
    public static void handleRecordingSessionTermination(boolean success) {
        VideoCapture videoCapture = sSingleton.get();
        videoCapture.activity.get().stopVideoRecord();
        videoCapture.mInterface.videoRecordingSessionCompleted(success);
    }

    /**
     * Called by the renderer on the GL thread for each updated camera or movie frame: progress is
     * the recording's share of its maximum length or the movie's position, frameIndex the recorded
     * or played frame (-1 when not recording). The native side gets the texture to draw, its
     * transform and [width, height, frameIndex].
     */
    public static void updateVideoTextureStatic(double progress, int frameIndex, ArrayList<Float> transform) {
        VideoCapture videoCapture = sSingleton.get();
        GLSurfaceRenderer renderer = videoCapture.activity.get().getSurfaceRenderer();
        DjinniVectorI2 size = videoCapture.mPlayingBack ? videoCapture.mMovieSize : mCameraPreviewsize;
        int texture = videoCapture.mPlayingBack ? renderer.mVideoPlayerTextureId : renderer.mCameraTextureId;
        ArrayList<Integer> sizes = new ArrayList<>();
        sizes.add(size.getX());
        sizes.add(size.getY());
        sizes.add(frameIndex);
        videoCapture.mInterface.videoTexureUpdated(progress, texture, transform, sizes);
    }
}
