package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to RendererInterface.Create.
 */
public abstract class RendererDelegate {
    public abstract void shutdownCompleted();

    public abstract void requestRedraw();
}
