/*
 * Opens the first back-facing camera, or the default camera if none faces back, and turns its
 * display to match the activity's current screen rotation. It then configures preview size, photo
 * size, recording hint, 30 fps and a focus mode, and returns the resulting preview size. The open
 * Camera is held in mCamera; openCamera releases any camera already held, and releaseCamera stops,
 * detaches and nulls it. Preview state is read and cleared through the shared VideoCapture
 * singleton's isPreviewing flag rather than a field here, and startPreview does not set it.
 * startPreview and stopPreview dereference mCamera directly, so they need a successful openCamera
 * first.
 */
package co.ralnovan.chameleon.video;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import co.ralnovan.chameleon.DesiredPhotoResolution;
import co.ralnovan.chameleon.DeviceProfile;
import co.ralnovan.chameleon.delegates.VideoCapture;
import co.ralnovan.generated.mediaPainter.DjinniVectorI2;

import com.crashlytics.android.Crashlytics;

/**
 * This class is responsible for opening and closing the camera.
 *
 */

public class CameraRetro {

    // Debugging
    private static final String TAG = "CameraRetro";

    private int mCameraPreviewWidth;
    private int mCameraPreviewHeight;
    private Activity mContext;
    public Camera mCamera;

	/**
	 * Initializing CameraRetro
	 *
	 * @param activity the activity whose display rotation is used
	 */
	public CameraRetro (Activity activity) {
	    mContext = activity;
	}

    /**
     * Opens the camera with the desired preview resolution configured.
     * Throws if the camera cannot be opened
     * @return A vector for the camera preview resolution
     * @throws RuntimeException if no camera could be opened
     */
    public DjinniVectorI2 openCamera() throws RuntimeException {
        Crashlytics.log(Log.DEBUG, TAG, "openCamera : Started");

        // A camera still held from an earlier call is released first; a failure there is logged
        // and ignored so that opening continues.
        if(mCamera != null) {
            Crashlytics.log(Log.DEBUG, TAG, "openCamera : ERROR - camera already initialized");
            try {
                Crashlytics.log(Log.DEBUG, TAG, "openCamera : ERROR - trying to release camera again");
                releaseCamera();
            }
            catch (Throwable t) {
                Crashlytics.log(Log.DEBUG, TAG, "openCamera : ERROR - Failed to release camera");
            }
        }

        Camera.CameraInfo info = new Camera.CameraInfo();


        int cameraCount = Camera.getNumberOfCameras();

        Crashlytics.log(Log.DEBUG, TAG, "openCamera : Number of cameras : " + cameraCount);

        // Scans camera ids in order and stops at the first back-facing one, so mCamera stays null
        // when no camera faces back.
        for(int cameraIndex=0; cameraIndex<cameraCount; cameraIndex++) {
            Camera.getCameraInfo(cameraIndex, info);

            Crashlytics.log(Log.DEBUG, TAG, "openCamera : Camera info : " + cameraIndex + " | " + info.facing);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCamera = Camera.open(cameraIndex);
                int rotation = mContext.getWindowManager().getDefaultDisplay().getRotation();
                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }

                // Worked example: sensor orientation 90 with ROTATION_90 gives (90-90-90+360)%360
                // = 270, and with ROTATION_0 it gives 0. Adding 360 keeps the value non-negative
                // before the modulo.
                int result = (info.orientation - degrees - 90 + 360) % 360;
                mCamera.setDisplayOrientation(result);
                break;
            }
        }

        // Falls back to Camera.open() when the scan found no back-facing camera.
        if (mCamera == null) {
            Crashlytics.log(Log.DEBUG, TAG, "openCamera : No front-facing camera found; opening default");
            mCamera = Camera.open();
        }
        if(mCamera == null) {
            throw new RuntimeException("camera object null - Unable to open camera");
        }

        // explicitly setting resolution
        Camera.Parameters cameraParams = mCamera.getParameters();
        // Requests a 640x480 preview and takes the photo size from the device profile; both
        // changes stay in cameraParams until setParameters applies them.
        CameraUtils.choosePreviewSize(cameraParams, 640, 480);

        DesiredPhotoResolution desiredPhotoResolution = DeviceProfile.getDesiredPhotoResolutionForDevice();
        CameraUtils.choosePhotoSize(mCamera, cameraParams, desiredPhotoResolution.width, desiredPhotoResolution.height);

        // Give the camera a hint that we're recording video.
        cameraParams.setRecordingHint(true);

        // set frame rate
        cameraParams.setPreviewFrameRate(30);

        // Continuous video focus is preferred, then auto focus; if neither is supported, the focus
        // mode is left as the camera reported it.
        if (cameraParams.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            Crashlytics.log(Log.DEBUG, TAG, "openCamera : setFocusMode : FOCUS_MODE_CONTINUOUS_VIDEO");
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        else if (cameraParams.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_AUTO)) {
            Crashlytics.log(Log.DEBUG, TAG, "openCamera : setFocusMode : FOCUS_MODE_AUTO");
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        mCamera.setParameters(cameraParams);

        // Reads the preview size back from the parameters, so the stored fields and the returned
        // vector reflect what choosePreviewSize set rather than the 640x480 request.
        Camera.Size previewSize = cameraParams.getPreviewSize();
        mCameraPreviewWidth = previewSize.width;
        mCameraPreviewHeight = previewSize.height;

        Crashlytics.log(Log.DEBUG, TAG, "openCamera : opened camera : " + mCameraPreviewWidth + "x" + mCameraPreviewHeight);

        DjinniVectorI2 cameraPreviewSize = new DjinniVectorI2(previewSize.width, previewSize.height);

        return cameraPreviewSize;
    }

    /**
     * Starting Preview
     */
    public void startPreview(){
        mCamera.startPreview();
    }

    /**
     * Stopping Preview
     */
    public void stopPreview(){
        // Clears the shared flag before stopping, so getPreviewStatus reports false from here on.
        VideoCapture.sSingleton.get().isPreviewing = false;
        mCamera.stopPreview();
    }

    /**
     * Returns status of preview
     *
     * @return true if is preview is running else false if stopped
     */
    public Boolean getPreviewStatus(){
        return VideoCapture.sSingleton.get().isPreviewing;
    }

    /**
     * Safely release a camera
     */
    public void releaseCamera() {

        if(mCamera != null) {
            // Stops the preview and detaches the preview callback before release. Nulling mCamera
            // lets a later openCamera or releaseCamera see that no camera is held.
            stopPreview();

            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        } else {
            Crashlytics.log(Log.DEBUG, TAG, "releaseCamera : ERROR - tried to release a null camera object");
        }
    }


}
