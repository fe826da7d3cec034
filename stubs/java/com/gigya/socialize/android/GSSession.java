/** Stand-in for the Gigya SDK (not served by any registry): a signed-in session. */
package com.gigya.socialize.android;

/**
 * A session that a successful login creates; it stays valid until logout ends it.
 */
public class GSSession {
    private boolean valid = true;

    GSSession() {
    }

    public boolean isValid() {
        return valid;
    }

    void end() {
        valid = false;
    }
}
