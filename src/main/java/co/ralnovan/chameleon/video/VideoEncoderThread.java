/*
 * Runs a looper thread that alone owns the MediaCodec encoder, the MediaMuxer and an EGL context,
 * and takes work only as messages on its Handler. startRecording spawns the thread, blocks until
 * the handler exists, then queues the start. Frames, texture ids, context changes and the stop
 * request follow as messages, so all encoder, muxer and EGL work happens on one thread in arrival
 * order. Encoded output is moved into the muxer before each new draw, and fully at stop. finish
 * tears everything down and quits the looper, after which run clears the shared flags and reports
 * the outcome.
 */
package co.ralnovan.chameleon.video;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import co.ralnovan.chameleon.delegates.VideoCapture;
import co.ralnovan.chameleon.glUtil.FullFrameRect;
import co.ralnovan.chameleon.glUtil.RectangleRenderer;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

/**
 * Records the camera texture into an H.264 MP4 file on its own thread. The GL thread starts and
 * stops it and hands it each camera frame; the encoder draws the frame, with a GL context shared
 * with the renderer's, into the encoder's input surface. One frame at a time is in flight: a frame
 * that arrives while the previous one is still being drawn is dropped (mSemaphore).
 */
public class VideoEncoderThread implements Runnable {
    private static final String TAG = "VideoEncoderThread";

    /**
     * The encoder is created from this type, and the muxer takes its track format from the
     * encoder's output.
     */
    private static final String MIME_TYPE = "video/avc";
    /**
     * Nominal rate and one key frame per second for the encoder's format; actual frame times come
     * from the camera timestamps.
     */
    private static final int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL = 1;
    /**
     * Ten milliseconds: how long each dequeueOutputBuffer waits before reporting that no output is
     * ready.
     */
    private static final int TIMEOUT_US = 10000;

    /**
     * Message codes dispatched in handle(); each public method only posts one of these.
     */
    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_TEXTURE_ID = 3;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 4;

    /**
     * Taken for each frame handed on and given back once the frame is drawn.
     */
    public Semaphore mSemaphore;

    /**
     * What to record: the output file, the movie's size and bit rate, and the GL context whose
     * textures the encoder draws.
     */
    public static class EncoderConfig {
        final File mOutputFile;
        final int mWidth;
        final int mHeight;
        final int mBitRate;
        final EGLContext mSharedContext;

        public EncoderConfig(File outputFile, int width, int height, int bitRate, EGLContext sharedContext) {
            mOutputFile = outputFile;
            mWidth = width;
            mHeight = height;
            mBitRate = bitRate;
            mSharedContext = sharedContext;
        }
    }

    /**
     * Guards mReady, mRunning and mHandler's publication. startRecording waits on it until run()
     * has created the handler.
     */
    private final Object mReadyFence = new Object();
    /**
     * mReady means the handler exists. mRunning is set before the thread starts, so a second
     * startRecording returns early.
     */
    private boolean mReady;
    private boolean mRunning;
    /**
     * Volatile because other threads read it without the lock. It is null before the thread is
     * ready and after it ends, so senders copy it to a local first, leaving no gap between the
     * null check and the send.
     */
    private volatile Handler mHandler;

    // Owned by the encoder thread.
    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * -1 until the encoder reports its output format and the track is added.
     */
    private int mTrackIndex;
    /**
     * Samples are written only once the muxer has started, and stop is called only if it did.
     */
    private boolean mMuxerStarted;
    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mEglConfig;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
    private Surface mInputSurface;
    private FullFrameRect mFullScreen;
    /**
     * Texture id in the shared context, set by MSG_SET_TEXTURE_ID; 0 until then.
     */
    private int mTextureId;
    private int mWidth;
    private int mHeight;
    /**
     * Written by finish() on this thread and read by run() after the looper ends.
     */
    private boolean mSessionSuccess;

    /**
     * Starts the encoder thread and the recording. Does nothing while a recording runs.
     */
    public void startRecording(EncoderConfig config) {
        synchronized (mReadyFence) {
            if (mRunning) {
                Crashlytics.log(Log.DEBUG, TAG, "startRecording : already recording");
                return;
            }
            mRunning = true;
            // The thread starts under the lock. wait() below releases the lock, letting run() take
            // it to publish the handler.
            new Thread(this, TAG).start();
            // A loop rather than a single wait, to survive spurious wakeups; interrupts are
            // swallowed, so this returns only once mReady is true.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException e) {
                    // keep waiting for the thread's handler
                }
            }
        }
        // Frames queued ahead of this message are ignored, because drawFrame returns while
        // mEncoder is null.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING, config));
    }

    /**
     * Finishes the movie file and ends the thread; the end is reported to the native side.
     */
    public void stopRecording() {
        // With no thread running, the request is dropped and no termination is reported.
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_STOP_RECORDING));
        }
    }

    public boolean isRecording() {
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

    /**
     * The renderer's GL context was recreated: the encoder's context is rebuilt to share the new
     * one.
     */
    public void updateSharedContext(EGLContext sharedContext) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext));
        }
    }

    public void setTextureId(int textureId) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_SET_TEXTURE_ID, textureId, 0));
        }
    }

    /**
     * Hands on the camera texture's newest frame, with its transform and timestamp. Called on the
     * GL thread.
     */
    public void frameAvailable(SurfaceTexture surfaceTexture) {
        Handler handler = mHandler;
        // tryAcquire never blocks the GL thread. With no permit left, the previous frame is still
        // queued or drawing, so this one is skipped.
        if (handler == null || surfaceTexture == null || !mSemaphore.tryAcquire()) {
            return;
        }
        // A new array per frame, since the message carries it to the other thread and the next
        // frame must not overwrite it.
        float[] transform = new float[16];
        surfaceTexture.getTransformMatrix(transform);
        long timestamp = surfaceTexture.getTimestamp();
        // The 64-bit nanosecond timestamp is split across arg1 and arg2; for example,
        // 0x0000000100000002 becomes arg1 = 1 and arg2 = 2.
        if (!handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE,
                (int) (timestamp >> 32), (int) timestamp, transform))) {
            // The thread is ending: the frame is dropped and its permit given back.
            mSemaphore.release();
        }
    }

    @Override
    public void run() {
        // Looper.prepare must come before the Handler, which binds to this thread's looper.
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    handle(msg);
                }
            };
            mReady = true;
            mReadyFence.notifyAll();
        }
        // Processes messages until finish() quits the looper.
        Looper.loop();
        // Cleared under the lock, so isRecording turns false and a later startRecording can spawn
        // a fresh thread.
        synchronized (mReadyFence) {
            mReady = false;
            mRunning = false;
            mHandler = null;
        }
        // Reported once the thread is done, so a recording started in answer begins afresh.
        VideoCapture.handleRecordingSessionTermination(mSessionSuccess);
    }

    private void handle(Message msg) {
        switch (msg.what) {
            case MSG_START_RECORDING:
                try {
                    // If any step fails, finish(false) releases whatever prepare had already
                    // created and ends the thread.
                    prepare((EncoderConfig) msg.obj);
                } catch (IOException | RuntimeException e) {
                    Crashlytics.log(Log.DEBUG, TAG, "start recording failed: " + e);
                    finish(false);
                }
                break;
            case MSG_STOP_RECORDING:
                // A stop that arrives with no encoder still ends the session, but as a failure.
                boolean success = mEncoder != null;
                try {
                    if (success) {
                        // Signals end of stream and drains until the last buffer arrives, so the
                        // file is complete before the muxer stops.
                        drainEncoder(true);
                    }
                } catch (RuntimeException e) {
                    Crashlytics.log(Log.DEBUG, TAG, "stop recording failed: " + e);
                    success = false;
                }
                finish(success);
                break;
            case MSG_FRAME_AVAILABLE:
                // The low half is masked to 32 bits so a negative arg2 does not sign-extend over
                // the high half: arg2 = -1 gives 0xffffffffL, not -1L.
                long timestamp = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xffffffffL);
                try {
                    drawFrame((float[]) msg.obj, timestamp);
                } catch (RuntimeException e) {
                    Crashlytics.log(Log.DEBUG, TAG, "frame not recorded: " + e);
                } finally {
                    // The permit is returned even when drawing throws; otherwise frameAvailable
                    // would drop every later frame.
                    mSemaphore.release();
                }
                break;
            case MSG_SET_TEXTURE_ID:
                mTextureId = msg.arg1;
                break;
            case MSG_UPDATE_SHARED_CONTEXT:
                // The context is rebuilt only while recording; otherwise the message is ignored,
                // and the next start uses its config's context.
                if (mEncoder != null) {
                    releaseEgl();
                    setUpEgl((EGLContext) msg.obj);
                }
                break;
        }
    }

    private void prepare(EncoderConfig config) throws IOException {
        mWidth = config.mWidth;
        mHeight = config.mHeight;
        mBufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // Surface color format: input comes from the Surface created below, not from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface must be called between configure and start.
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();

        // The muxer cannot start yet; it waits for the encoder's output format in drainEncoder.
        mMuxer = new MediaMuxer(config.mOutputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mTrackIndex = -1;
        mMuxerStarted = false;

        // EGL comes last because its window surface wraps mInputSurface.
        setUpEgl(config.mSharedContext);
    }

    /**
     * A recordable EGL context sharing the renderer's textures, drawing into the encoder's input
     * surface.
     */
    private void setUpEgl(EGLContext sharedContext) {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major and minor numbers at indices 0 and 1.
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        // EGL_RECORDABLE_ANDROID requests a config whose surfaces the encoder can consume.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Only one matching config is requested, and the first is used.
        if (!EGL14.eglChooseConfig(mEglDisplay, attributes, 0, configs, 0, 1, configCount, 0) || configCount[0] == 0) {
            throw new RuntimeException("no recordable EGL config");
        }
        mEglConfig = configs[0];
        int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        // Sharing sharedContext lets this context use the renderer's camera texture by its id.
        mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig, sharedContext, contextAttributes, 0);
        int[] surfaceAttributes = { EGL14.EGL_NONE };
        // The window surface targets the encoder's input, so each swap hands a frame to the
        // encoder.
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, mEglConfig, mInputSurface, surfaceAttributes, 0);
        if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        // Created after eglMakeCurrent because RectangleRenderer builds its program in whatever
        // context is current.
        mFullScreen = new FullFrameRect(new RectangleRenderer());
    }

    private void drawFrame(float[] transform, long timestampNs) {
        // Frames that arrive before start or after finish are skipped.
        if (mEncoder == null) {
            return;
        }
        // Draining first keeps the encoder's output moving; without end of stream this returns as
        // soon as no output is ready.
        drainEncoder(false);
        // The viewport uses the movie's size, not the screen's.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        mFullScreen.drawFrame(mTextureId, transform);
        // The presentation time must be set before the swap that submits the frame, so the camera
        // timestamp becomes the frame's time.
        EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, timestampNs);
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

    /**
     * Moves the encoded data to the muxer; at the end of the stream, waits for the last of it.
     */
    private void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            // The encoder then flags its last output buffer with END_OF_STREAM, which ends the
            // loop below.
            mEncoder.signalEndOfInputStream();
        }
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            // While recording, no output means go back to drawing; at end of stream the loop keeps
            // waiting, 10 ms per try.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Arrives before the first encoded buffer; adding the track and starting the muxer
                // both need this format.
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = mEncoder.getOutputBuffer(index);
                boolean codecConfig = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec-config buffers are skipped because the format given to addTrack already
                // holds that data. Empty buffers, and any arriving before the muxer starts, are
                // dropped.
                if (mBufferInfo.size != 0 && !codecConfig && mMuxerStarted) {
                    // Position and limit frame only the valid bytes for writeSampleData.
                    data.position(mBufferInfo.offset);
                    data.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                }
                // Every buffer goes back to the encoder whether or not it was written; otherwise
                // the encoder would run out of output buffers.
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void releaseEgl() {
        // The renderer is released first, while the context is still current, because deleting its
        // program is a GL call.
        if (mFullScreen != null) {
            mFullScreen.release();
            mFullScreen = null;
        }
        if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Surface and context are unbound before being destroyed.
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            EGL14.eglTerminate(mEglDisplay);
        }
        // Reset so that a second call skips the EGL teardown.
        mEglDisplay = EGL14.EGL_NO_DISPLAY;
        mEglContext = EGL14.EGL_NO_CONTEXT;
        mEglSurface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * Releases everything and ends the thread once the frames already queued have given back their
     * permits; run() then reports the session's end.
     */
    private void finish(boolean success) {
        try {
            // EGL goes first because its window surface draws into the encoder's input surface.
            releaseEgl();
            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
            }
            if (mInputSurface != null) {
                mInputSurface.release();
            }
            if (mMuxer != null) {
                // A muxer that never got a track was never started, so stop is skipped.
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
                mMuxer.release();
            }
        } catch (RuntimeException e) {
            Crashlytics.log(Log.DEBUG, TAG, "release failed: " + e);
            // A failure during release marks the whole session as failed.
            success = false;
        }
        // Cleared even after a failure, so later frames and stops find no encoder.
        mEncoder = null;
        mInputSurface = null;
        mMuxer = null;
        mSessionSuccess = success;
        // quitSafely rather than quit, so messages already due are still handled before loop()
        // returns.
        Looper.myLooper().quitSafely();
    }
}
