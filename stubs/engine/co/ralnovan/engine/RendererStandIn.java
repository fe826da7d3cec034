/** Part of the stand-in for the native MediaPainter library: the renderer RendererInterface.Create returns. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.DeviceClass;
import co.ralnovan.generated.mediaPainter.Orientation;
import co.ralnovan.generated.mediaPainter.RendererDelegate;
import co.ralnovan.generated.mediaPainter.RendererInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Draws nothing: render answers false (nothing new drawn) and is only counted, since it runs every
 * frame. The other calls are recorded in calls; requestShutdown completes at once through the
 * delegate.
 */
public class RendererStandIn extends RendererInterface {
    public final RendererDelegate delegate;
    public final List<NativeCall> calls = new CopyOnWriteArrayList<>();
    private final AtomicInteger renders = new AtomicInteger();

    RendererStandIn(RendererDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void contextAvailableOrResize(float width, float height, float insetTop, float insetBottom, float insetLeft, float insetRight, float pixelsPerPoint, Orientation orientation, DeviceClass deviceClass) {
        calls.add(new NativeCall("contextAvailableOrResize", width, height, insetTop, insetBottom,
                insetLeft, insetRight, pixelsPerPoint, orientation, deviceClass));
    }

    @Override
    public boolean render() {
        renders.incrementAndGet();
        return false;
    }

    @Override
    public void requestShutdown() {
        calls.add(new NativeCall("requestShutdown"));
        delegate.shutdownCompleted();
    }

    @Override
    public void contextLost() {
        calls.add(new NativeCall("contextLost"));
    }

    public int getRenderCount() {
        return renders.get();
    }
}
