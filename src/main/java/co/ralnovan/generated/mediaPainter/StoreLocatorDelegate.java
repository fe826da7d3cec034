package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to StoreLocatorInterface.Create.
 */
public abstract class StoreLocatorDelegate {
    public abstract void showMap();
}
