/** Part of the stand-in for the native MediaPainter library: the video capture interface VideoCaptureInterface.Register returns. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.DjinniVectorI2;
import co.ralnovan.generated.mediaPainter.VideoCaptureInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records every callback in calls, in order. isPreviewing/isPlayingBack follow the callbacks: a
 * successful start sets them, the session's completion clears them. There are no native frame
 * buffers, so both buffer handles are 0.
 */
public class VideoCaptureStandIn extends VideoCaptureInterface {
    public final List<NativeCall> calls = new CopyOnWriteArrayList<>();
    private volatile boolean previewing;
    private volatile boolean playingBack;

    @Override
    public void startVideoPreviewCompleted(boolean success, ArrayList<Integer> format, DjinniVectorI2 size, float fps) {
        calls.add(new NativeCall("startVideoPreviewCompleted", success, format, size, fps));
        previewing = success;
    }

    @Override
    public void videoPreviewSessionCompleted(boolean success) {
        calls.add(new NativeCall("videoPreviewSessionCompleted", success));
        previewing = false;
    }

    @Override
    public void startVideoPlaybackCompleted(boolean success, ArrayList<Integer> format, DjinniVectorI2 size) {
        calls.add(new NativeCall("startVideoPlaybackCompleted", success, format, size));
        playingBack = success;
    }

    @Override
    public void videoPlaybackSessionCompleted(boolean success) {
        calls.add(new NativeCall("videoPlaybackSessionCompleted", success));
        playingBack = false;
    }

    @Override
    public void startVideoRecordingCompleted(boolean success) {
        calls.add(new NativeCall("startVideoRecordingCompleted", success));
    }

    @Override
    public void videoRecordingSessionCompleted(boolean success) {
        calls.add(new NativeCall("videoRecordingSessionCompleted", success));
    }

    @Override
    public void captureStillImageCompleted(boolean success) {
        calls.add(new NativeCall("captureStillImageCompleted", success));
    }

    @Override
    public long getLumaBuffer() {
        return 0L;
    }

    @Override
    public long getChromaBuffer() {
        return 0L;
    }

    @Override
    public void videoTexureUpdated(double timestamp, int texture, ArrayList<Float> transform, ArrayList<Integer> sizes) {
        calls.add(new NativeCall("videoTexureUpdated", timestamp, texture, transform, sizes));
    }

    @Override
    public boolean isPreviewing() {
        return previewing;
    }

    @Override
    public boolean isPlayingBack() {
        return playingBack;
    }
}
