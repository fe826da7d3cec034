package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to LoggingInterface.Register.
 */
public abstract class LoggingDelegate {
    public abstract void logDiagnostic(String message);

    public abstract void logException(String message);
}
