package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to LocalisationInterface.Register.
 */
public abstract class LocalisationDelegate {
    public abstract String getLanguageName(String code);
}
