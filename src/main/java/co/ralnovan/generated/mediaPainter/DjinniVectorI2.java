package co.ralnovan.generated.mediaPainter;

/**
 * Record: the fields are fixed at construction and read through the getters.
 */
public final class DjinniVectorI2 {

    /*package*/ final int x;

    /*package*/ final int y;

    public DjinniVectorI2(int x,
            int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
