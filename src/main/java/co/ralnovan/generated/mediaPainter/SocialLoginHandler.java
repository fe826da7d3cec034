package co.ralnovan.generated.mediaPainter;

/**
 * Answers one login; implemented by the native library.
 */
public abstract class SocialLoginHandler {
    public abstract void loginSuccess(SocialLoginResult result);

    public abstract void loginFailure();
}
