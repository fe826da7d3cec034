/*
 * Holds five card strings: number, name, cvc, expiry month and expiry year. Nothing is checked or
 * parsed: the constructor stores each argument as given, nulls included, and each getter returns
 * its field unchanged. Code in the same package may also read the fields directly.
 */
package co.ralnovan.generated.mediaPainter;

/**
 * Record: the fields are fixed at construction and read through the getters.
 */
public final class DjinniCardDetails {

    /*package*/ final String number;

    /*package*/ final String name;

    /*package*/ final String cvc;

    /*package*/ final String expiryMonth;

    /*package*/ final String expiryYear;

    public DjinniCardDetails(String number,
            String name,
            String cvc,
            String expiryMonth,
            String expiryYear) {
        this.number = number;
        this.name = name;
        this.cvc = cvc;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getCvc() {
        return cvc;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }
}
