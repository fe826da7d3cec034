package co.ralnovan.generated.mediaPainter;

/**
 * Record: the fields are fixed at construction and read through the getters.
 */
public final class DjinniRectF {

    /*package*/ final DjinniVectorF2 min;

    /*package*/ final DjinniVectorF2 max;

    public DjinniRectF(DjinniVectorF2 min,
            DjinniVectorF2 max) {
        this.min = min;
        this.max = max;
    }

    public DjinniVectorF2 getMin() {
        return min;
    }

    public DjinniVectorF2 getMax() {
        return max;
    }
}
