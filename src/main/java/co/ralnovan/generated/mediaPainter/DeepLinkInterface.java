/*
 * Abstract handler for visualiser URLs, obtained from the native Create method.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class DeepLinkInterface {
    public abstract void handleVisualiserURL(String url);

    // abstract class static method
    public static native DeepLinkInterface Create();
}
