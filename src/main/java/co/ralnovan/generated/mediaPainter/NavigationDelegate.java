package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to NavigationInterface.Register.
 */
public abstract class NavigationDelegate {
    public abstract void closeApplication();
}
