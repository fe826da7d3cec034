// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.interfaces;

import android.net.Uri;

/** Takes the return URI of a redirect back into the payment request. */
public interface UriCallback {
    void completionWithUri(Uri uri);
}
