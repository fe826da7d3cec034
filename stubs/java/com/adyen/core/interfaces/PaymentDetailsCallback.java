// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.interfaces;

import com.adyen.core.models.paymentdetails.PaymentDetails;

/** Takes the filled-in payment details back into the payment request. */
public interface PaymentDetailsCallback {
    void completionWithPaymentDetails(PaymentDetails paymentDetails);
}
