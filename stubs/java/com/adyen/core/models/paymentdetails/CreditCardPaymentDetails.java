// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.models.paymentdetails;

import java.util.Collection;

/** Card payment details: the card encrypted by the Adyen CSE library. */
public class CreditCardPaymentDetails extends PaymentDetails {
    private static final String CARD_TOKEN = "cardToken";

    public CreditCardPaymentDetails(Collection<InputDetail> inputDetails) {
        super(inputDetails);
    }

    /** Fills in the encrypted card (the string Card.serialize returns). */
    public void fillCardToken(String cardToken) {
        fill(CARD_TOKEN, cardToken);
    }
}
