/*
 * Immutable record for one issuer, in the form DjinniPaymentMethod.getIdealIssuers holds them; the
 * constructor sets every field once and the getters only read them.
 */
package co.ralnovan.generated.mediaPainter;

/**
 * Record: the fields are fixed at construction and read through the getters.
 */
public final class DjinniIdealIssuer {

    /*package*/ final short idx;

    /*package*/ final String id;

    /*package*/ final String name;

    /*package*/ final String imageUrl;

    /*package*/ final boolean selected;

    /**
     * Stores every argument as given, with no null or range checks; the strings are kept by
     * reference.
     */
    public DjinniIdealIssuer(short idx,
            String id,
            String name,
            String imageUrl,
            boolean selected) {
        this.idx = idx;
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.selected = selected;
    }

    public short getIdx() {
        return idx;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean getSelected() {
        return selected;
    }
}
