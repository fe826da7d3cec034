/*
 * Abstract callbacks an app supplies to GestureRecordPlaybackInterface.Register: they give the
 * file names, enable flags and time to record as values, and saveRecordedGestures asks for the
 * recorded gestures to be saved.
 */
package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to GestureRecordPlaybackInterface.Register, which returns the interface instance.
 */
public abstract class GestureRecordPlaybackDelegate {
    public abstract String getTimeToRecord();

    public abstract String getPlaybackGestures();

    public abstract String getRecordFilename();

    public abstract String getPlaybackFilename();

    public abstract boolean getPlaybackEnabled();

    public abstract boolean getRecordingEnabled();

    public abstract void saveRecordedGestures();
}
