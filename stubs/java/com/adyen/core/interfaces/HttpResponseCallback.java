// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.interfaces;

/** Answer of {@link com.adyen.core.utils.AsyncHttpClient#post}, delivered on the main looper. */
public interface HttpResponseCallback {
    /** The body of a 2xx answer. */
    void onSuccess(byte[] response);

    /** A non-2xx answer or an I/O error. */
    void onFailure(Throwable throwable);
}
