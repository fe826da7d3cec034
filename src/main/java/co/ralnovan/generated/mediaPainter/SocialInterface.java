/*
 * Static native calls: Register takes a SocialDelegate, and Release takes nothing.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class SocialInterface {
    // abstract class static method
    public static native void Register(SocialDelegate delegate);

    public static native void Release();
}
