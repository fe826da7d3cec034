/** Stand-in for the Gigya SDK (not served by any registry): receives the answer to a request. */
package com.gigya.socialize;

public interface GSResponseListener {
    void onGSResponse(String methodName, GSResponse response, Object context);
}
