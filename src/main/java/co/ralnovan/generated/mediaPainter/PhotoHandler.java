package co.ralnovan.generated.mediaPainter;

/**
 * Answers one photo selection; implemented by the native library.
 */
public abstract class PhotoHandler {
    public abstract void selectPhotoComplete(String path);

    public abstract void selectPhotoCancel();
}
