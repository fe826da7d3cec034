/*
 * Reads the regular and bold font file names and font names from native code through static native
 * calls. The private proxy holds a nonzero native handle and frees it at most once, from destroy
 * or from finalization.
 */
package co.ralnovan.generated.mediaPainter;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TypefaceInterface {
    public static native String getRegularFontFile();

    public static native String getRegularFontName();

    public static native String getBoldFontFile();

    public static native String getBoldFontName();

    private static final class CppProxy extends TypefaceInterface {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private final long nativeRef;

        private CppProxy(long nativeRef) {
            if (nativeRef == 0L) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void destroy() {
            // getAndSet flips the flag atomically, so when destroy runs again or from finalize,
            // only the first caller sees false and frees the handle.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws java.lang.Throwable {
            destroy();
            super.finalize();
        }
    }
}
