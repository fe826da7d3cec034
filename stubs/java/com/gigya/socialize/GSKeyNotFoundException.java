/** Stand-in for the Gigya SDK (not served by any registry): thrown when a GSObject lacks a key. */
package com.gigya.socialize;

public class GSKeyNotFoundException extends Exception {
    public GSKeyNotFoundException(String message) {
        super(message);
    }
}
