// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.models.paymentdetails;

import java.util.Collection;

/** iDEAL payment details: the chosen issuer bank, filled in under the "idealIssuer" key. */
public class IdealPaymentDetails extends PaymentDetails {
    private static final String IDEAL_ISSUER = "idealIssuer";

    public IdealPaymentDetails(Collection<InputDetail> inputDetails) {
        super(inputDetails);
    }

    /** Fills in the issuer's id. */
    public void fillIssuer(InputDetail.Item issuer) {
        fill(IDEAL_ISSUER, issuer.getId());
    }
}
