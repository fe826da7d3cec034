/*
 * Native static calls: Register takes a LocalisationDelegate, Release pairs with it, and
 * localisedString maps keys to strings.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class LocalisationInterface {
    // abstract class static method
    public static native void Register(LocalisationDelegate delegate);

    public static native void Release();

    public static native String localisedString(String key);
}
