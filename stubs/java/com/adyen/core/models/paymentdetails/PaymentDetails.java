// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.models.paymentdetails;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** The input details of the selected payment method and the values filled in for them. */
public class PaymentDetails {
    private final Collection<InputDetail> inputDetails;
    private final Map<String, String> values = new HashMap<>();

    public PaymentDetails(Collection<InputDetail> inputDetails) {
        this.inputDetails = inputDetails;
    }

    public Collection<InputDetail> getInputDetails() {
        return inputDetails;
    }

    /** The value filled in for key, or null. */
    public String getValue(String key) {
        return values.get(key);
    }

    void fill(String key, String value) {
        values.put(key, value);
    }
}
