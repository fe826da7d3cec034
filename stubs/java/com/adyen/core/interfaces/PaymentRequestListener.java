// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.interfaces;

import android.support.annotation.NonNull;

import com.adyen.core.PaymentRequest;
import com.adyen.core.models.PaymentRequestResult;

/** Hears when a payment request needs its setup data and how it ended. */
public interface PaymentRequestListener {
    void onPaymentDataRequested(@NonNull PaymentRequest paymentRequest, @NonNull String paymentData, @NonNull PaymentDataCallback callback);

    void onPaymentResult(@NonNull PaymentRequest paymentRequest, @NonNull PaymentRequestResult paymentRequestResult);
}
