// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.models;

/** A processed payment: its status and the payload the merchant server verifies. */
public class Payment {
    public enum PaymentStatus {
        AUTHORISED,
        REFUSED
    }

    private final PaymentStatus paymentStatus;
    private final String payload;

    public Payment(PaymentStatus paymentStatus, String payload) {
        this.paymentStatus = paymentStatus;
        this.payload = payload;
    }

    public PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    public String getPayload() {
        return payload;
    }
}
