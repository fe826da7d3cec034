/*
 * Static native calls: Register hands a PaymentRequestDelegate to native code, and Release takes
 * nothing.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class PaymentRequestInterface {
    // abstract class static method
    public static native void Register(PaymentRequestDelegate delegate);

    public static native void Release();
}
