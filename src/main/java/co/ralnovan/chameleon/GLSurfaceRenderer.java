/*
 * Drives OpenGL drawing on the GLSurfaceView render thread and links camera preview, movie
 * playback and video recording to a native renderer reached through RendererInterface. Camera and
 * movie frames arrive through SurfaceTextures that this class creates and releases. On each frame
 * it latches them, passes their transform matrices and progress to VideoCapture, runs the
 * recording state machine that feeds VideoEncoderThread, and then lets the native renderer draw.
 * The renderer interface is static, so a recreated surface finds the previous one and reports its
 * context as lost. onSurfaceCreated must run before onSurfaceChanged, which uses the interface it
 * creates without a null check.
 */
package co.ralnovan.chameleon;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.TypedValue;

import co.ralnovan.chameleon.delegates.VideoCapture;
import co.ralnovan.chameleon.glUtil.FullFrameRect;
import co.ralnovan.chameleon.glUtil.RectangleRenderer;
import co.ralnovan.chameleon.video.VideoEncoderThread;
import co.ralnovan.generated.mediaPainter.DeviceClass;
import co.ralnovan.generated.mediaPainter.Orientation;
import co.ralnovan.generated.mediaPainter.RendererDelegate;
import co.ralnovan.generated.mediaPainter.RendererInterface;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceRenderer extends RendererDelegate implements GLSurfaceView.Renderer {
    private static final String TAG = "GLSurfaceRenderer";
    /**
     * Static so it outlives one renderer instance; a later onSurfaceCreated treats a non-null
     * value as the interface of a GL context that no longer exists.
     */
    private static RendererInterface rendererInterface= null;

    public boolean doDelayedstartVideoPreview;
    /**
     * Milliseconds since the encoder started, refreshed each frame while recording is enabled and
     * used both for the automatic stop and for the progress sent to VideoCapture.
     */
    private long mRecordingDuration;
    private long mRecordStartTime;
    /**
     * Recording states: OFF means no encoder session, ON means each frame is sent to the encoder,
     * RESUMED means the encoder kept recording across a new GL surface and still holds the old
     * context.
     */
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;
    private File mOutputFile;

    private int mCameraFrame = 1;

    private SurfaceTexture mCameraSurfaceTexture;
    private FullFrameRect mCameraTextureRenderer;
    public int mCameraTextureId;

    private SurfaceTexture mVideoPlayerSurfaceTexture;
    private FullFrameRect mVideoPlayerTextureRenderer;
    public int mVideoPlayerTextureId;

    private VideoEncoderThread mVideoEncoder;

    /**
     * Counts frames handled while recording is enabled; reset to zero by startVideoRecord and sent
     * to VideoCapture as the frame index.
     */
    private int mVideoRecordingFrameCounter;
    private int mRecordingStatus;
    /**
     * Requested state; handleRecording compares it with mRecordingStatus on each frame and starts
     * or stops the encoder to match.
     */
    private boolean mRecordingEnabled;

    /**
     * Held weakly so the renderer does not keep the view alive; requestRedraw does nothing once it
     * has been cleared.
     */
    private WeakReference<GLSurfaceView> mGLSurfaceView;
    MainActivity.CameraHandler mCameraHandler;

    private Activity mActivity ;

    private Runnable callbackOnShutdownCompleted;

    /**
     * Fair semaphore with one permit, handed to the encoder right before each recording starts.
     */
    private final Semaphore cameraFrameSema = new Semaphore(1, true);


    /**
     * Only stores collaborators; recording starts disabled with zero start time and duration.
     */
    public GLSurfaceRenderer(MainActivity.CameraHandler cameraHandler, VideoEncoderThread encoder, Activity activity, GLSurfaceView surfaceView) {
        Crashlytics.log(Log.DEBUG, TAG, "GLSurfaceRenderer : Started");

        mCameraHandler = cameraHandler;
        mVideoEncoder = encoder;
        mRecordingEnabled = false;
        mActivity = activity;
        mGLSurfaceView = new WeakReference<GLSurfaceView>(surfaceView);
        doDelayedstartVideoPreview = false;
        mRecordStartTime = 0;
        mRecordingDuration = 0;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Crashlytics.log(Log.DEBUG, TAG, "onSurfaceCreated : Called");

        // A surviving interface belongs to the earlier GL context, so it is told about the loss
        // and dropped before a fresh one bound to this renderer is created.
        if(rendererInterface != null) {
            Log.d(TAG, "GLSurfaceView Lost context");
            rendererInterface.contextLost();
            rendererInterface = null;
        }

        Crashlytics.log(Log.DEBUG, TAG, "onSurfaceCreated : GLSurfaceView created");
        if(rendererInterface == null) {
            rendererInterface = RendererInterface.Create(this);
        }

        // Status follows the encoder rather than resetting: if the encoder is still recording,
        // RESUMED makes the next frame hand it the new EGL context instead of starting a second
        // session.
        mRecordingEnabled = mVideoEncoder.isRecording();
        if (mRecordingEnabled) {
            mRecordingStatus = RECORDING_RESUMED;
        } else {
            mRecordingStatus = RECORDING_OFF;
        }

        MainApplication.getInstance().deviceSpecAnalytics.makeGLData(gl);
    }



    /**
     * The callback is kept only when an interface exists; without one it is neither stored nor
     * ever run.
     */
    public void requestShutdown(Runnable callback) {
        if(rendererInterface != null) {
            callbackOnShutdownCompleted = callback;
            Crashlytics.log(Log.DEBUG, TAG, "requestShutdown : GLSurfaceView requesting shutdown of rendering.");
            rendererInterface.requestShutdown();
        }
    }

    @Override
    public void shutdownCompleted() {
        Crashlytics.log(Log.DEBUG, TAG, "shutdownCompleted : GLSurfaceView shutdown completed");
        if(callbackOnShutdownCompleted != null) {
            callbackOnShutdownCompleted.run();
            callbackOnShutdownCompleted = null;
        }
    }

    /**
     * Needs a GL context current on the calling thread, since it creates a texture object. The
     * camera handler receives the texture id as the message's first argument and the
     * SurfaceTexture as its object.
     */
    public void createCameraTextureAndInit() {
        Crashlytics.log(Log.DEBUG, TAG, "createCameraTextureAndInit : Called");
        mCameraTextureRenderer = new FullFrameRect(new RectangleRenderer());
        mCameraTextureId = mCameraTextureRenderer.createTextureObject();
        Crashlytics.log(Log.DEBUG, TAG, "createCameraTextureAndInit : mCameraTextureId =" + mCameraTextureId);
        mCameraSurfaceTexture = new SurfaceTexture(mCameraTextureId);
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(MainActivity.CameraHandler.MSG_SET_SURFACE_TEXTURE, mCameraTextureId, 0, mCameraSurfaceTexture));
    }

    /**
     * Releases the camera SurfaceTexture before its texture renderer. Either way VideoCapture
     * learns the preview session ended, with false if a release threw, and a redraw is requested,
     * which takes effect once the camera texture field is null.
     */
    public void destroyCameraTexture() {
        try {
            if (mCameraSurfaceTexture != null) {
                // We're being paused. Release the old SurfaceTexture.
                Crashlytics.log(Log.DEBUG, TAG, "destroyCameraTexture : renderer pausing -- releasing SurfaceTexture");
                mCameraSurfaceTexture.release();
                mCameraSurfaceTexture = null;
            }
            if (mCameraTextureRenderer != null) {
                mCameraTextureRenderer.release();
                mCameraTextureRenderer = null;
            }
        } catch (Throwable t) {
            Crashlytics.log(Log.DEBUG, TAG, "destroyCameraTexture : Exception Thrown");
            Crashlytics.logException(t);
            t.printStackTrace();
            VideoCapture.handlePreviewSessionTermination(false);
            requestRedraw();
            return;
        }
        VideoCapture.handlePreviewSessionTermination(true);
        requestRedraw();
        Crashlytics.log(Log.DEBUG, TAG, "destroyCameraTexture : Completed successfully");
    }

    /**
     * Builds the player texture the same way as the camera one and returns the SurfaceTexture for
     * the caller to hand on; onDrawFrame starts latching it on the next frame.
     */
    public SurfaceTexture createVideoPlayerTexture() {
        mVideoPlayerTextureRenderer = new FullFrameRect(new RectangleRenderer());
        mVideoPlayerTextureId = mVideoPlayerTextureRenderer.createTextureObject();
        Crashlytics.log(Log.DEBUG, TAG, "createVideoPlayerTexture : mVideoPlayerTextureId =" + mVideoPlayerTextureId);
        mVideoPlayerSurfaceTexture = new SurfaceTexture(mVideoPlayerTextureId);
        return mVideoPlayerSurfaceTexture;
    }

    /**
     * The success flag is passed through to VideoCapture unchanged after both player objects are
     * released.
     */
    public void destroyVideoPlayerTexture(boolean success) {
        if(mVideoPlayerSurfaceTexture != null) {
            mVideoPlayerSurfaceTexture.release();
            mVideoPlayerSurfaceTexture = null;
        }
        if(mVideoPlayerTextureRenderer != null) {
            mVideoPlayerTextureRenderer.release();
            mVideoPlayerTextureRenderer = null;
        }
        VideoCapture.handlePlaybackSessionTermination(success);
        requestRedraw();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Crashlytics.log(Log.DEBUG, TAG, "onSurfaceChanged : Called");

        // Pixels per density-independent pixel; with a display density of 2.0, a 1080 by 1920
        // surface is reported to the native side as 540 by 960.
        float onepx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mActivity.getResources().getDisplayMetrics());

        // Extra-large screen layouts count as tablets.
        DeviceClass deviceClass;
        // The mask isolates the size bits of screenLayout, which are then compared as a number.
        if ((mActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_XLARGE) { // 960dp x 720dp
            deviceClass = DeviceClass.TABLET;
        } else {
            deviceClass = DeviceClass.PHONE;
        }

        // Width and height go over in dp with onepx as the scale, and the orientation is always
        // PORTRAITTOP.
        rendererInterface.contextAvailableOrResize(
                width / onepx, height / onepx,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                onepx,
                Orientation.PORTRAITTOP,
                deviceClass
        );
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            // Starting the preview here puts that call on the render thread inside a frame;
            // delayedstartVideoPreview clears the flag only after the start call returns.
            if (doDelayedstartVideoPreview) {
                delayedstartVideoPreview();
            }

            // Recording is started, fed, resumed or stopped before the camera texture is latched
            // below.
            handleRecording();

            if(mCameraSurfaceTexture != null) {
                // Latches the newest camera frame into the external texture; the 4 by 4 transform
                // for its texture coordinates is copied into a boxed list of 16 floats for
                // VideoCapture.
                mCameraSurfaceTexture.updateTexImage();
                float transformMatrix[]=new float[16];
                mCameraSurfaceTexture.getTransformMatrix(transformMatrix);

                ArrayList<Float> transform=new ArrayList<>();
                for(float  f:transformMatrix){
                    transform.add(f);
                }

               // Outside recording, frame index -1 and progress 1 are sent; while recording,
               // progress is elapsed time over 6000 ms, so 3000 ms gives 0.5, and the frame
               // counter is the index.
               int frameIndex = -1;
                double progress = 1;

                if(mRecordingEnabled){
                    progress = mRecordingDuration/6000.0f;
                    frameIndex = mVideoRecordingFrameCounter;
                }

                VideoCapture.updateVideoTextureStatic(progress,frameIndex, transform);
                // Marks the preview as running whenever a camera frame has been latched.
                VideoCapture.sSingleton.get().isPreviewing = true;
            }
            // The check uses the player renderer while the body uses the SurfaceTexture; both are
            // set in createVideoPlayerTexture and cleared together, so they are non-null together.
            if(mVideoPlayerTextureRenderer != null) {

                mVideoPlayerSurfaceTexture.updateTexImage();
                float transformMatrix[]=new float[16];
                mVideoPlayerSurfaceTexture.getTransformMatrix(transformMatrix);

                ArrayList<Float> transform=new ArrayList<>();
                for(float  f:transformMatrix){
                    transform.add(f);
                }

                // Progress is the current frame's presentation time divided by the movie duration
                // as stored in VideoCapture, sent with the player's frame index.
                VideoCapture.updateVideoTextureStatic((double)VideoCapture.sSingleton.get().mFramePresentationTimeUs/VideoCapture.sSingleton.get().mVideoPlayerMovieDuration, VideoCapture.sSingleton.get().mVideoPlayerFrameIndex,transform);
            }
        }
        catch(Throwable Excep){
            // Any failure while updating textures is logged and the frame still goes on to drain
            // GL errors and render.
            Crashlytics.logException(Excep);
        }

        while(GLES20.glGetError() != GLES20.GL_NO_ERROR);

        // GL errors left by the steps above were drained just before, so they do not surface in
        // the native render; a true result from render asks for another frame.
        if(rendererInterface != null) {
            if(rendererInterface.render()) {
                requestRedraw();
            }
        }
    }

    @Override
    public void requestRedraw() {
        GLSurfaceView view = mGLSurfaceView.get();
        if(view != null) {
            if(mCameraSurfaceTexture == null && (mVideoPlayerTextureRenderer == null || VideoCapture.sSingleton.get().mMoviePlayerPaused == true)) { //If neither the camera nor a playing video drives rendering.
                view.requestRender();
            }
        }
    }

    /**
     * Releases every texture this renderer owns, camera and player alike, but unlike the destroy
     * methods it neither notifies VideoCapture nor requests a redraw.
     */
    public void notifyPausing() {
        Crashlytics.log(Log.DEBUG, TAG, "notifyPausing : Called");
        if (mCameraSurfaceTexture != null) {
            mCameraSurfaceTexture.release();
            mCameraSurfaceTexture = null;
        }
        if (mCameraTextureRenderer != null) {
            mCameraTextureRenderer.release();
            mCameraTextureRenderer = null;
        }

        if (mVideoPlayerSurfaceTexture != null) {
            mVideoPlayerSurfaceTexture.release();
            mVideoPlayerSurfaceTexture = null;
        }
        if(mVideoPlayerTextureRenderer != null) {
            mVideoPlayerTextureRenderer.release();
            mVideoPlayerTextureRenderer = null;
        }
    }

    /**
     * Only records the request: the encoder itself starts on the next frame in handleRecording,
     * where the render thread's EGL context is current and goes into the encoder config.
     */
    public void startVideoRecord(String uri) {
        Crashlytics.log(Log.DEBUG, TAG, "startVideoRecord : Called");
        mOutputFile = new File(uri);
        mVideoRecordingFrameCounter = 0;
        mRecordingEnabled = true;
    }

    /**
     * Package-private and also called from handleRecording's automatic stop; the encoder is
     * stopped on a later frame if the status is still ON or RESUMED.
     */
    void stopVideoRecord() {
        Crashlytics.log(Log.DEBUG, TAG, "stopVideoRecord : Called");
        mRecordingEnabled = false;
        // An encoder that ended the session by itself leaves nothing to stop on the next frame.
        if (!mVideoEncoder.isRecording()) {
            mRecordingStatus = RECORDING_OFF;
        }
    }

    /**
     * Called once per frame from onDrawFrame; startVideoRecord and stopVideoRecord only change the
     * flag, and the encoder is started and stopped only here.
     */
    private void handleRecording(){
        if( mRecordingEnabled){


            // On the first enabled frame mRecordStartTime still holds the previous session's start
            // or zero; the OFF case below resets it after the encoder starts.
            mRecordingDuration = System.currentTimeMillis() - mRecordStartTime;
            mVideoRecordingFrameCounter++;

            // Both limits must pass: more than 11 frames and at least 6000 ms, so a recording at
            // 6100 ms on frame 10 keeps going until frame 12. stopVideoRecord only changes the
            // flag and status, so the switch below still runs for this frame.
            if((mVideoRecordingFrameCounter > 11) &&(mRecordingDuration >= 6000)){
                Crashlytics.log(Log.DEBUG, TAG, "handleRecording : stopping video recording " + mRecordingDuration);
                stopVideoRecord();
            }


            switch (mRecordingStatus) {
                case RECORDING_OFF:
                    Crashlytics.log(Log.DEBUG, TAG, "handleRecording : START recording");

                    VideoEncoderThread.EncoderConfig config = null;

                    if(VideoCapture.mCameraPreviewsize.getX() == 1280){
                        // setup recording width/height to 720p, at bitrate 4Mbps
                        config = new VideoEncoderThread.EncoderConfig(
                                    mOutputFile, 1280, 720, 4000000,
                                    EGL14.eglGetCurrentContext()
                             );
                    }else{
                        // Any other preview width, larger or smaller, records 640x480 at 2,000,000
                        // bits per second.
                        config = new VideoEncoderThread.EncoderConfig(
                                    mOutputFile, 640, 480, 2000000,
                                    EGL14.eglGetCurrentContext()
                            );
                    }

                    // start recording
                    mVideoEncoder.mSemaphore = cameraFrameSema;
                    // The config carries the EGL context current on this thread, and the semaphore
                    // is assigned first so it is in place when recording starts.
                    mVideoEncoder.startRecording(config);
                    mRecordingStatus = RECORDING_ON;

                    // The start time is taken after the encoder starts, the first frame goes out
                    // at once, and the interface is told the start succeeded; this path always
                    // reports true.
                    mRecordStartTime = System.currentTimeMillis();
                    recordFrame();
                    VideoCapture.sSingleton.get().mInterface.startVideoRecordingCompleted(true);
                    break;
                case RECORDING_ON:
                    recordFrame();
                    break;
                case RECORDING_RESUMED:
                    Crashlytics.log(Log.DEBUG, TAG, "handleRecording : RESUME recording");
                    // The encoder is still running from before the surface was recreated; it gets
                    // the new current context, and no frame is sent until the next pass.
                    mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                    mRecordingStatus = RECORDING_ON;
                    break;
                default:
                    // Only the three constants are ever assigned to mRecordingStatus.
                    throw new RuntimeException("unknown recording status " + mRecordingStatus);
            }
        }else{
            switch (mRecordingStatus) {
                case RECORDING_OFF:
                    break;
                case RECORDING_RESUMED:
                case RECORDING_ON:
                    // stop recording
                    Crashlytics.log(Log.DEBUG, TAG, "handleRecording : STOP recording");
                    // Both ON and RESUMED stop the encoder, so a recording carried across a
                    // surface change still ends when recording is disabled.
                    mVideoEncoder.stopRecording();
                    mRecordingStatus = RECORDING_OFF;
                    break;
                default:
                    throw new RuntimeException("unknown recording status " + mRecordingStatus);
            }
        }

    }

    /**
     * The texture id is set before the frame is announced, so the encoder has the camera texture
     * id before it is told a frame is ready.
     */
    private void recordFrame(){
        mVideoEncoder.setTextureId(mCameraTextureId);
        mVideoEncoder.frameAvailable(mCameraSurfaceTexture);
    }

    /**
     * If startVideoPreview throws, the flag stays set and onDrawFrame's catch logs it, so the
     * start is tried again on the next frame.
     */
    private void delayedstartVideoPreview() {

        VideoCapture.sSingleton.get().startVideoPreview();
        doDelayedstartVideoPreview = false;


    }

    /**
     * Logs each attribute of an EGL config. attributes and names are parallel arrays and must keep
     * the same order and length. The error from a failed query is drained so it does not reach
     * later checks.
     */
    private void printConfig(EGLConfig config){
        // Queries the display current on the calling thread, so it gives results only while an EGL
        // context is current there.
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay display = egl.eglGetCurrentDisplay();
        int[] value = new int[1];
        int[] attributes =
                new int[] { EGL10.EGL_BUFFER_SIZE, EGL10.EGL_ALPHA_SIZE,
                        EGL10.EGL_BLUE_SIZE, EGL10.EGL_GREEN_SIZE,
                        EGL10.EGL_RED_SIZE, EGL10.EGL_DEPTH_SIZE,
                        EGL10.EGL_STENCIL_SIZE, EGL10.EGL_CONFIG_CAVEAT,
                        EGL10.EGL_CONFIG_ID, EGL10.EGL_LEVEL,
                        EGL10.EGL_MAX_PBUFFER_HEIGHT, EGL10.EGL_MAX_PBUFFER_PIXELS,
                        EGL10.EGL_MAX_PBUFFER_WIDTH, EGL10.EGL_NATIVE_RENDERABLE,
                        EGL10.EGL_NATIVE_VISUAL_ID, EGL10.EGL_NATIVE_VISUAL_TYPE,
                        0x3030, EGL10.EGL_SAMPLES, // EGL_PRESERVED_RESOURCES (no longer named in the SDK)
                        EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SURFACE_TYPE,
                        EGL10.EGL_TRANSPARENT_TYPE, EGL10.EGL_TRANSPARENT_RED_VALUE,
                        EGL10.EGL_TRANSPARENT_GREEN_VALUE, EGL10.EGL_TRANSPARENT_BLUE_VALUE,
                        0x3039, 0x303A, // EGL_BIND_TO_TEXTURE_RGB, EGL_BIND_TO_TEXTURE_RGBA
                        0x303B, 0x303C, // EGL_MIN_SWAP_INTERVAL, EGL_MAX_SWAP_INTERVAL
                        EGL10.EGL_LUMINANCE_SIZE, EGL10.EGL_ALPHA_MASK_SIZE,
                        EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RENDERABLE_TYPE,
                        0x3042 }; // EGL_CONFORMANT
        String[] names =
                new String[] { "EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE",
                        "EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE",
                        "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT",
                        "EGL_CONFIG_ID", "EGL_LEVEL",
                        "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS",
                        "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE",
                        "EGL_NATIVE_VISUAL_ID", "EGL_NATIVE_VISUAL_TYPE",
                        "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES",
                        "EGL_SAMPLE_BUFFERS", "EGL_SURFACE_TYPE",
                        "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE",
                        "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE",
                        "EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA",
                        "EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL",
                        "EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE",
                        "EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE",
                        "EGL_CONFORMANT" };
        // The one-element value array is reused as the out parameter for each query.
        for (int i = 0; i < attributes.length; i++) {
            if (egl.eglGetConfigAttrib(display, config, attributes[i], value)) {
                Log.w(TAG, String.format("  %s: %d\n", names[i], value[0]));
            } else {
                while (egl.eglGetError() != EGL10.EGL_SUCCESS);
            }
        }

    }

}
