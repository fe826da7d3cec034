package co.ralnovan.generated.mediaPainter;

/**
 * The painter's core: inititalise boots it and reports through the handler, terminate ends it.
 */
public abstract class MediaPainterInterface {
    public abstract void inititalise(BootNotificationHandler handler);

    public abstract void terminate();

    // abstract class static method
    public static native MediaPainterInterface Create();
}
