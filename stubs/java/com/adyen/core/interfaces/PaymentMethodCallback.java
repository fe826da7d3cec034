// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.interfaces;

import com.adyen.core.models.PaymentMethod;

/** Takes the chosen payment method back into the payment request. */
public interface PaymentMethodCallback {
    void completionWithPaymentMethod(PaymentMethod paymentMethod);
}
