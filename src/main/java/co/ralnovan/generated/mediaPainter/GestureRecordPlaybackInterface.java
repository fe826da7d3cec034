/*
 * Native-backed handle that Register returns for a delegate; its getters report the file names and
 * the recorded gestures as strings.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class GestureRecordPlaybackInterface {
    public abstract void Initialise();

    public abstract String getPlaybackFilename();

    public abstract String getRecordFilename();

    public abstract String getRecordedGestures();

    // abstract class static method
    public static native GestureRecordPlaybackInterface Register(GestureRecordPlaybackDelegate delegate);
}
