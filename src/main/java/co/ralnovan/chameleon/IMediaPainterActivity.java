/*
 * Operations the media painter needs from its host activity: the GL view and renderer, camera,
 * permission and intent requests, single-frame mode, movie playback control and video recording.
 */
package co.ralnovan.chameleon;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import co.ralnovan.chameleon.util.IntentRequest;
import co.ralnovan.chameleon.util.PermissionRequest;

public interface IMediaPainterActivity {
    GLSurfaceView getSurfaceView();
    GLSurfaceRenderer getSurfaceRenderer();
    ICameraOperations getCamera();
    PermissionRequest getPermissionRequests();
    IntentRequest getIntentRequests();
    MainActivity getActivity();
    void  mediaPainterInitComplete();
    void readyForNextSingleFrame();


    void enableSingleFrameMode(boolean enable);

    void startMoviePlayer(String uri, SurfaceTexture surfTexture);
    void stopMoviePlayer();
    void pauseMoviePlayer();
    void resumeMoviePlayer();
    void scrubMoviePlayerToTime(double time, boolean pause);
    void startVideoRecord(String uri);
    void stopVideoRecord();
    boolean getCameraPermission();
}
