// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.models;

/** How a payment request ended: processed with a payment, or not processed with an error. */
public class PaymentRequestResult {
    private final Payment payment;
    private final Throwable error;

    /** A processed request. */
    public PaymentRequestResult(Payment payment) {
        this.payment = payment;
        this.error = null;
    }

    /** A request that ended without being processed. */
    public PaymentRequestResult(Throwable error) {
        this.payment = null;
        this.error = error;
    }

    public boolean isProcessed() {
        return payment != null;
    }

    /** Null unless processed. */
    public Payment getPayment() {
        return payment;
    }

    /** Null when processed. */
    public Throwable getError() {
        return error;
    }
}
