/*
 * Supplies device attitude and screen orientation to the generated motion layer. When create is
 * set, start registers for rotation-vector events at the fastest rate; each event overwrites a
 * shared quaternion, which getDeviceAttitude reads back in x, y, z, w order, and stop unregisters.
 * Separately, an orientation listener created in the constructor maps the sensor angle to one of
 * four DeviceOrientation values, debounces changes and pushes each new value to
 * MotionInterface.applyOrientation. terminate stops the sensor, disables that listener and
 * releases the interface.
 */
package co.ralnovan.chameleon.delegates;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.generated.mediaPainter.DeviceOrientation;
import co.ralnovan.generated.mediaPainter.MotionDelegate;
import co.ralnovan.generated.mediaPainter.MotionInterface;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Motion extends MotionDelegate implements SensorEventListener
{
    private static String TAG = "Motion";
    // Degrees either side of each principal orientation that still count as that orientation
    private static final int ROTATION_DETECTION_THRESHOLD = 25;
    private SensorManager		mSensorManager = null;
    /**
     * Stored in w, x, y, z order, the layout both conversion paths in onSensorChanged write.
     */
    private float[]		mQuaternion = { 0.0f, 0.0f, 0.0f, 1.0f };
    private static WeakReference<Motion>    sSingleton;
    private boolean mStarted = false;
    private MotionInterface mInterface;
    /**
     * Static, so it is shared across instances and reset to UNKNOWN each time an orientation
     * listener is created.
     */
    public static DeviceOrientation currentOrientation;
    private WeakReference<IMediaPainterActivity> mMainActivity;
    private OrientationEventListener orientationListener;
    /**
     * Time in ms of the last reported change; 0 means none yet, so the first reading is never
     * debounced.
     */
    private long rotatedTime;

    public Motion(IMediaPainterActivity mainActivity, boolean create) {
        mMainActivity = new WeakReference<>(mainActivity);
        mInterface = MotionInterface.Register(this);
        sSingleton = new WeakReference<>(this);
        rotatedTime = 0;
        // Without create, mSensorManager stays null, start and stop return at once, and
        // getDeviceAttitude keeps returning the initial values; orientation tracking still runs.
        if(create) {
            mSensorManager = (SensorManager) mMainActivity.get().getActivity().getSystemService(Context.SENSOR_SERVICE);
        }
        initOrientationListener();
    }

    public void updateActivity(IMediaPainterActivity mainActivity) {
        mMainActivity = new WeakReference<>(mainActivity);
    }

    public void terminate() {
        stop();
        orientationListener.disable();
        MotionInterface.Release();
    }
    @Override
    public void start() {
        if(mSensorManager == null)
            return;
        Crashlytics.log(Log.DEBUG, TAG,"start : Motion sensor started");
        // mStarted keeps repeated start calls from registering the listener more than once.
        if( !mStarted )
        {
            initSensorManagerListeners();
            mStarted = true;
        }
    }
    @Override
    public void stop() {
        if(mSensorManager == null)
            return;
        Crashlytics.log(Log.DEBUG, TAG,"stop : Motion sensor stopped");
        if( mStarted )
        {
            mStarted = false;
            mSensorManager.unregisterListener( this );
        }
    }
    @Override
    public ArrayList<Float> getDeviceAttitude() {
        // Reorder the quaternion from w, x, y, z to x, y, z, w
        ArrayList<Float> quaternion = new ArrayList<Float>();

        for ( int i = 1; i < 4; i++ )
        {
            quaternion.add( mQuaternion[ i ] );
        }
        quaternion.add( mQuaternion[ 0 ] );
        return quaternion;
    }
    @Override
    public void onSensorChanged( SensorEvent event )
    {
        if( event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR )
        {
            try
            {
                SensorManager.getQuaternionFromVector( mQuaternion, event.values );
            }
            catch( Exception e )
            {
                // Fall back to converting the rotation vector by hand
                getQuaternionFromVector( mQuaternion, event.values );
            }
        }
    }

    @Override
    public void onAccuracyChanged( Sensor sensor, int accuracy )
    {
    }
    private void initSensorManagerListeners()
    {
        try
        {
            mSensorManager.registerListener( this, mSensorManager.getDefaultSensor( Sensor.TYPE_ROTATION_VECTOR ), SensorManager.SENSOR_DELAY_FASTEST );
        }
        catch( Throwable e )
        {
            Crashlytics.log(1, TAG, "Failed to init sensors");
            Crashlytics.logException(e);
        }
    }

    private void initOrientationListener() {
        WindowManager windowManager = (WindowManager) mMainActivity.get().getActivity().getSystemService(Context.WINDOW_SERVICE);
        // getRotation gives 0 to 3 quarter turns, so the offset is 0, 90, 180 or 270 degrees,
        // fixed when the listener is created.
        int differenceFromPortrait =  windowManager.getDefaultDisplay().getRotation() * 90;
        Crashlytics.log(Log.DEBUG, TAG,"initOrientationListener : Creating orientation listener");
        currentOrientation = DeviceOrientation.UNKNOWN;
        orientationListener = new OrientationEventListener(mMainActivity.get().getActivity(), SensorManager.SENSOR_DELAY_NORMAL)
        {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Example: a raw 80 degrees on a display at rotation 1 (offset 90) becomes 170,
                // which falls in the upside-down band below.
                orientation = (orientation + differenceFromPortrait) % 360;
                // Is the time now close enough to the last rotation time to ignore this update?
                long time = System.currentTimeMillis();
                // Readings within 300 ms of the last reported change are dropped, so orientation
                // cannot flip twice in that window.
                if (rotatedTime > (time - 300)) {
                    return;
                }
                DeviceOrientation deviceOrientation = currentOrientation;
                // Each band spans 25 degrees either side of 0, 90, 180 or 270; an angle between
                // bands, such as 50, keeps the current orientation.
                if (orientation >= (360 - ROTATION_DETECTION_THRESHOLD) || orientation <= ROTATION_DETECTION_THRESHOLD)
                    deviceOrientation = DeviceOrientation.PORTRAIT;
                else if (orientation >= (90 - ROTATION_DETECTION_THRESHOLD) && orientation <= (90 + ROTATION_DETECTION_THRESHOLD)) {
                    deviceOrientation = DeviceOrientation.LANDSCAPERIGHT;
                } else if (orientation >= (180 - ROTATION_DETECTION_THRESHOLD) && orientation <= (180 + ROTATION_DETECTION_THRESHOLD)) {
                    deviceOrientation = DeviceOrientation.PORTRAITUPSIDEDOWN;
                } else if (orientation >= (270 - ROTATION_DETECTION_THRESHOLD) && orientation <= (270 + ROTATION_DETECTION_THRESHOLD)) {
                    deviceOrientation = DeviceOrientation.LANDSCAPELEFT;
                }

                // rotatedTime only advances on an actual change, so readings that stay in the same
                // band never hold off a later change.
                if (deviceOrientation != currentOrientation) {
                    Crashlytics.log(Log.DEBUG, TAG,"initOrientationListener : Orientation change! "+deviceOrientation);
                    Log.d(TAG, "currentOrientation = "+deviceOrientation);
                    rotatedTime = time;
                    mInterface.applyOrientation(deviceOrientation);
                    currentOrientation = deviceOrientation;
                }
            }
        };
        // If the device cannot detect orientation, the listener is never enabled, and
        // currentOrientation stays UNKNOWN.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    private static void getQuaternionFromVector( float[] Q, float[] rotationVec )
    {
        // A vector shorter than three values leaves Q unchanged.
        if (rotationVec.length < 3)
        {
            Crashlytics.log(Log.DEBUG, TAG,"getQuaternionFromVector : Rotation vector is not the correct length: " + rotationVec.length);
            return;
        }

        // A four-element vector already carries the scalar part; otherwise w is rebuilt as sqrt(1
        // - x² - y² - z²), clamped to 0 when rounding makes it negative. Example: x=0.6, y=0, z=0
        // gives w=sqrt(0.64)=0.8.
        if( rotationVec.length == 4 )
        {
            Q[ 0 ] = rotationVec[ 3 ];
        }
        else
        {
            Q[0] = 1.0f - (rotationVec[0] * rotationVec[0]) - (rotationVec[1] * rotationVec[1]) - (rotationVec[2] * rotationVec[2]);
            Q[0] = (Q[0] > 0.0f) ? (float)Math.sqrt(Q[0]) : 0.0f;
        }
        Q[1] = rotationVec[0];
        Q[2] = rotationVec[1];
        Q[3] = rotationVec[2];
    }
}
