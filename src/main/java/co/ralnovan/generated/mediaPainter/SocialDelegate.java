/*
 * Declares abstract social-login callbacks. login takes a provider name and a SocialLoginHandler,
 * logout takes a SocialLogoutHandler, and isLoggedIn takes nothing. All three return booleans.
 */
package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to SocialInterface.Register.
 */
public abstract class SocialDelegate {
    public abstract boolean login(String providerName, SocialLoginHandler handler);

    public abstract boolean logout(SocialLogoutHandler handler);

    public abstract boolean isLoggedIn();
}
