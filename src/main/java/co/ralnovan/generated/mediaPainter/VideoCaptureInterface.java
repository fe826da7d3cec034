/*
 * Bridges video capture between Java and native code: Register passes a VideoCaptureDelegate to
 * native code and returns an interface object, and Release takes no arguments. Calls on that
 * object report start and session results, pass texture updates, and query buffer values and
 * preview and playback state. Each method of the private proxy forwards its arguments, together
 * with the stored native handle, to a matching native method. The handle is freed once, from
 * destroy or from finalization.
 */
package co.ralnovan.generated.mediaPainter;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VideoCaptureInterface {
    /**
     * Each completion method carries a success flag. The start variants also pass the format list
     * and size, and preview adds its fps value, all forwarded unchanged.
     */
    public abstract void startVideoPreviewCompleted(boolean success, ArrayList<Integer> format, DjinniVectorI2 size, float fps);

    public abstract void videoPreviewSessionCompleted(boolean success);

    public abstract void startVideoPlaybackCompleted(boolean success, ArrayList<Integer> format, DjinniVectorI2 size);

    public abstract void videoPlaybackSessionCompleted(boolean success);

    public abstract void startVideoRecordingCompleted(boolean success);

    public abstract void videoRecordingSessionCompleted(boolean success);

    public abstract void captureStillImageCompleted(boolean success);

    /**
     * The returned long comes straight from native code, and the Java side does not read it.
     */
    public abstract long getLumaBuffer();

    public abstract long getChromaBuffer();

    /**
     * Timestamp, texture number, transform list and sizes list are forwarded as given, and the
     * Java layer checks neither their length nor null.
     */
    public abstract void videoTexureUpdated(double timestamp, int texture, ArrayList<Float> transform, ArrayList<Integer> sizes);

    public abstract boolean isPreviewing();

    public abstract boolean isPlayingBack();

    // abstract class static method
    public static native VideoCaptureInterface Register(VideoCaptureDelegate delegate);

    /**
     * Release has no argument, so it acts on whatever registration the native side holds, not on a
     * particular returned object.
     */
    public static native void Release();

    /**
     * Wraps one native handle and implements every abstract method by passing that handle as the
     * first argument of a private native counterpart.
     */
    private static final class CppProxy extends VideoCaptureInterface {
        /**
         * Starts false and turns true on the first destroy. It is never reset, so a destroyed
         * proxy stays destroyed.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private final long nativeRef;

        /**
         * A zero handle is rejected with a RuntimeException, so nativeRef is nonzero for the
         * object's whole life.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0L) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void destroy() {
            // getAndSet returns the previous value, so among repeated or concurrent calls only the
            // one that saw false reaches nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Finalization reuses destroy, so a proxy already destroyed explicitly is not freed a
         * second time before the superclass finalizer runs.
         */
        protected void finalize() throws java.lang.Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public void startVideoPreviewCompleted(boolean success, ArrayList<Integer> format, DjinniVectorI2 size, float fps) {
            // This forwarding pattern repeats in every override below: the stored handle goes
            // first, then the caller's arguments unchanged.
            native_startVideoPreviewCompleted(this.nativeRef, success, format, size, fps);
        }

        private native void native_startVideoPreviewCompleted(long _nativeRef, boolean success, ArrayList<Integer> format, DjinniVectorI2 size, float fps);

        @Override
        public void videoPreviewSessionCompleted(boolean success) {
            native_videoPreviewSessionCompleted(this.nativeRef, success);
        }

        private native void native_videoPreviewSessionCompleted(long _nativeRef, boolean success);

        @Override
        public void startVideoPlaybackCompleted(boolean success, ArrayList<Integer> format, DjinniVectorI2 size) {
            native_startVideoPlaybackCompleted(this.nativeRef, success, format, size);
        }

        private native void native_startVideoPlaybackCompleted(long _nativeRef, boolean success, ArrayList<Integer> format, DjinniVectorI2 size);

        @Override
        public void videoPlaybackSessionCompleted(boolean success) {
            native_videoPlaybackSessionCompleted(this.nativeRef, success);
        }

        private native void native_videoPlaybackSessionCompleted(long _nativeRef, boolean success);

        @Override
        public void startVideoRecordingCompleted(boolean success) {
            native_startVideoRecordingCompleted(this.nativeRef, success);
        }

        private native void native_startVideoRecordingCompleted(long _nativeRef, boolean success);

        @Override
        public void videoRecordingSessionCompleted(boolean success) {
            native_videoRecordingSessionCompleted(this.nativeRef, success);
        }

        private native void native_videoRecordingSessionCompleted(long _nativeRef, boolean success);

        @Override
        public void captureStillImageCompleted(boolean success) {
            native_captureStillImageCompleted(this.nativeRef, success);
        }

        private native void native_captureStillImageCompleted(long _nativeRef, boolean success);

        @Override
        public long getLumaBuffer() {
            return native_getLumaBuffer(this.nativeRef);
        }

        private native long native_getLumaBuffer(long _nativeRef);

        @Override
        public long getChromaBuffer() {
            return native_getChromaBuffer(this.nativeRef);
        }

        private native long native_getChromaBuffer(long _nativeRef);

        @Override
        public void videoTexureUpdated(double timestamp, int texture, ArrayList<Float> transform, ArrayList<Integer> sizes) {
            native_videoTexureUpdated(this.nativeRef, timestamp, texture, transform, sizes);
        }

        private native void native_videoTexureUpdated(long _nativeRef, double timestamp, int texture, ArrayList<Float> transform, ArrayList<Integer> sizes);

        @Override
        public boolean isPreviewing() {
            // State is answered on the native side each time, and the proxy caches no flag.
            return native_isPreviewing(this.nativeRef);
        }

        private native boolean native_isPreviewing(long _nativeRef);

        @Override
        public boolean isPlayingBack() {
            return native_isPlayingBack(this.nativeRef);
        }

        private native boolean native_isPlayingBack(long _nativeRef);
    }
}
