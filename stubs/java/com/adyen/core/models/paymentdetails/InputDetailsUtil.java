// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.models.paymentdetails;

import java.util.Collection;

/** Look-up of input details by key. */
public final class InputDetailsUtil {
    private InputDetailsUtil() {
    }

    /** The input detail with this key, or null if there is none. */
    public static InputDetail getInputDetail(Collection<InputDetail> inputDetails, String key) {
        for (InputDetail inputDetail : inputDetails) {
            if (inputDetail.getKey().equals(key)) {
                return inputDetail;
            }
        }
        return null;
    }
}
