package co.ralnovan.generated.mediaPainter;

/**
 * Record: the fields are fixed at construction and read through the getters.
 */
public final class DjinniVectorF4 {

    /*package*/ final float x;

    /*package*/ final float y;

    /*package*/ final float z;

    /*package*/ final float w;

    public DjinniVectorF4(float x,
            float y,
            float z,
            float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getW() {
        return w;
    }
}
