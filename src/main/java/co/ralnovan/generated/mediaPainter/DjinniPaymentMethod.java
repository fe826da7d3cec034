/*
 * Immutable record for one payment method: its index, name, type, issuer list and card details,
 * each set once by the constructor and read through a getter.
 */
package co.ralnovan.generated.mediaPainter;

import java.util.ArrayList;

/**
 * Record: the fields are fixed at construction and read through the getters.
 */
public final class DjinniPaymentMethod {

    /*package*/ final short idx;

    /*package*/ final String name;

    /*package*/ final String type;

    /*package*/ final ArrayList<DjinniIdealIssuer> idealIssuers;

    /*package*/ final DjinniCardDetails cardDetails;

    /**
     * The issuer list and card details are stored by reference, so later changes a caller makes to
     * that list show through this record too.
     */
    public DjinniPaymentMethod(short idx,
            String name,
            String type,
            ArrayList<DjinniIdealIssuer> idealIssuers,
            DjinniCardDetails cardDetails) {
        this.idx = idx;
        this.name = name;
        this.type = type;
        this.idealIssuers = idealIssuers;
        this.cardDetails = cardDetails;
    }

    public short getIdx() {
        return idx;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<DjinniIdealIssuer> getIdealIssuers() {
        return idealIssuers;
    }

    public DjinniCardDetails getCardDetails() {
        return cardDetails;
    }
}
