package co.ralnovan.generated.mediaPainter;

import java.util.ArrayList;

/**
 * Answers one payment request; implemented by the native library.
 */
public abstract class PaymentRequestHandler {
    public abstract void retrievePaymentMethod(ArrayList<DjinniPaymentMethod> paymentMethods);

    public abstract void handlePaymentResult(boolean success);
}
