/*
 * Declares abstract photo callbacks. selectPhoto answers through a PhotoHandler, and resizePhoto
 * writes from an input path to a target path, returning a flag.
 */
package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to PhotoInterface.Register.
 */
public abstract class PhotoDelegate {
    public abstract void selectPhoto(PhotoHandler handler);

    public abstract boolean resizePhoto(String inputPath, String targetPath);
}
