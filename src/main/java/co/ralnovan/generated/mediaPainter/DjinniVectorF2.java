package co.ralnovan.generated.mediaPainter;

/**
 * Record: the fields are fixed at construction and read through the getters.
 */
public final class DjinniVectorF2 {

    /*package*/ final float x;

    /*package*/ final float y;

    public DjinniVectorF2(float x,
            float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
