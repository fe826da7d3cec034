package co.ralnovan.generated.mediaPainter;

/**
 * Answers one permission prompt; implemented by the native library.
 */
public abstract class PermissionsHandler {
}
