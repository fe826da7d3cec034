// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.models;

import com.adyen.core.models.paymentdetails.InputDetail;

import java.util.Collection;

/** One payment method offered by the merchant server's setup answer. */
public class PaymentMethod {
    private final String name;
    private final String type;
    private final Collection<InputDetail> inputDetails;

    public PaymentMethod(String name, String type, Collection<InputDetail> inputDetails) {
        this.name = name;
        this.type = type;
        this.inputDetails = inputDetails;
    }

    public String getName() {
        return name;
    }

    /** E.g. "card", "ideal", "bcmc", "paypal". */
    public String getType() {
        return type;
    }

    public Collection<InputDetail> getInputDetails() {
        return inputDetails;
    }
}
