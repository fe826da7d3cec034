/*
 * Registers a WebDelegate with native code and releases it through static native calls. Unlike
 * VideoCaptureInterface.Register, Register here returns nothing to the caller.
 */
package co.ralnovan.generated.mediaPainter;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class WebInterface {
    // abstract class static method
    public static native void Register(WebDelegate delegate);

    public static native void Release();

    private static final class CppProxy extends WebInterface {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private final long nativeRef;

        private CppProxy(long nativeRef) {
            // A zero handle fails at construction, so destroy always passes a nonzero value.
            if (nativeRef == 0L) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void destroy() {
            // The atomic flag lets only the first destroy, whether explicit or from finalize, call
            // nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws java.lang.Throwable {
            destroy();
            super.finalize();
        }
    }
}
