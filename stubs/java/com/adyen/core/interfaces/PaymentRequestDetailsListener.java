// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.interfaces;

import android.support.annotation.NonNull;

import com.adyen.core.PaymentRequest;
import com.adyen.core.models.PaymentMethod;
import com.adyen.core.models.paymentdetails.InputDetail;

import java.util.Collection;
import java.util.List;

/** Hears the steps of a payment request that need the user: method, details, redirect. */
public interface PaymentRequestDetailsListener {
    void onPaymentMethodSelectionRequired(@NonNull PaymentRequest paymentRequest, List<PaymentMethod> recurringPaymentMethods, @NonNull List<PaymentMethod> otherPaymentMethods, @NonNull PaymentMethodCallback callback);

    void onRedirectRequired(@NonNull PaymentRequest paymentRequest, String redirectUrl, @NonNull UriCallback callback);

    void onPaymentDetailsRequired(@NonNull PaymentRequest paymentRequest, @NonNull Collection<InputDetail> inputDetails, @NonNull PaymentDetailsCallback callback);
}
