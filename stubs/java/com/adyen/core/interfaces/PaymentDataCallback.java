// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.interfaces;

/** Takes the merchant server's setup answer back into the payment request. */
public interface PaymentDataCallback {
    void completionWithPaymentData(byte[] paymentRequestResponse);
}
