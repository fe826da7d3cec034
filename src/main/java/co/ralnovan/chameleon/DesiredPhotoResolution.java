package co.ralnovan.chameleon;

// Wrapper for desired photo resolution settings for devices
public final class DesiredPhotoResolution {
    /**
     * Immutable pair, fixed at construction; DeviceProfile supplies the values.
     */
    public final int width;
    public final int height;

    public DesiredPhotoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
