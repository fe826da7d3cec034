package co.ralnovan.generated.mediaPainter;

/**
 * Answers one dialog; implemented by the native library.
 */
public abstract class DialogHandler {
    public abstract void dialogComplete(String result);

    public abstract void dialogCancel();
}
