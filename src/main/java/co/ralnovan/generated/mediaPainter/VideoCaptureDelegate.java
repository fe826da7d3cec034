/*
 * Declares the media commands an implementation must carry out: preview, playback and recording
 * start and stop, pause, resume and jump of playback, single-frame control and still capture; an
 * instance is passed to VideoCaptureInterface.Register.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class VideoCaptureDelegate {
    public abstract void startVideoPreview();

    public abstract void stopVideoPreview();

    public abstract void startVideoPlayback(String path);

    public abstract void stopVideoPlayback();

    public abstract void pausePlayback();

    public abstract void resumePlayback();

    public abstract void readyForNextSingleFrame();

    public abstract void jumpPlayback(double time, boolean resume);

    public abstract void startVideoRecording(String path);

    public abstract void stopVideoRecording();

    public abstract void captureStillImage(String path);

    public abstract void singleFrameMode(boolean enabled);
}
