package co.ralnovan.generated.mediaPainter;

/**
 * Answers one share; implemented by the native library.
 */
public abstract class ShareResponseHandler {
    public abstract void shareComplete(String result);

    public abstract void shareCancel();
}
