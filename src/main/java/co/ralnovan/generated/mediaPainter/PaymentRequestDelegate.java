/*
 * Declares abstract payment callbacks. start takes the order details, a server URL, an API key and
 * a PaymentRequestHandler. onPaymentMethodSelected takes a DjinniPaymentMethod.
 */
package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to PaymentRequestInterface.Register.
 */
public abstract class PaymentRequestDelegate {
    public abstract boolean start(String orderId, String orderToken, String merchantServerUrl, String apiSecretKey, PaymentRequestHandler handler);

    public abstract boolean onPaymentMethodSelected(DjinniPaymentMethod paymentMethod);
}
