/** Part of the stand-in for the native MediaPainter library: PaymentRequestInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.PaymentRequestDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine, Release drops it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.PaymentRequestInterface")
public class ShadowPaymentRequestInterface {
    @Implementation
    protected static void Register(PaymentRequestDelegate delegate) {
        NativeEngine.register(PaymentRequestDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(PaymentRequestDelegate.class);
    }
}
