/*
 * Create is a static native factory that takes a RendererDelegate and returns a RendererInterface.
 * The abstract methods cover a new context or a resize (with the full geometry each time),
 * rendering, a shutdown request and the loss of the context.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class RendererInterface {
    public abstract void contextAvailableOrResize(float width, float height, float insetTop, float insetBottom, float insetLeft, float insetRight, float pixelsPerPoint, Orientation orientation, DeviceClass deviceClass);

    public abstract boolean render();

    public abstract void requestShutdown();

    public abstract void contextLost();

    // abstract class static method
    public static native RendererInterface Create(RendererDelegate delegate);
}
