package co.ralnovan.generated.mediaPainter;

/**
 * Answers one logout; implemented by the native library.
 */
public abstract class SocialLogoutHandler {
    public abstract void logoutComplete();
}
