/*
 * Tests the motion delegate against sensors supplied by Robolectric's SensorManager shadow. The
 * device profile built by device() decides whether the configuration's mode is STANDARD or LITE,
 * and only STANDARD registers the delegate itself as a rotation-vector listener, and only while
 * the activity is resumed. Rotation-vector events become the device attitude, a list of four
 * floats. Accelerometer readings from tilt() become orientations recorded on MotionStandIn, once
 * per change and only after a hold timed on the wall clock.
 */
package co.ralnovan.chameleon.delegates;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.engine.ConfigurationStandIn;
import co.ralnovan.engine.MotionStandIn;
import co.ralnovan.engine.NativeEngine;
import co.ralnovan.generated.mediaPainter.DeviceOrientation;
import co.ralnovan.generated.mediaPainter.MotionDelegate;
import co.ralnovan.generated.mediaPainter.VisualisationMode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    /**
     * Each test instance gets its own shadowed SensorManager; the same accelerometer and rotation
     * objects are registered and then used to send events, since delivery goes to that sensor's
     * listeners.
     */
    private final SensorManager sensors =
            (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);

    /** A 64-bit device with the sensors and features DeviceProfile checks; without the gyroscope it rates LITE. */
    private void device(boolean gyroscope) {
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(rotation);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ShadowPackageManager features = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        features.setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        features.setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        // The gyroscope is added both as a sensor and as a feature flag; device(false) leaves out
        // both.
        if (gyroscope) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
            features.setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        }
    }

    private void send(Sensor sensor, float... values) {
        // Delivers the event to every listener registered for this sensor.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    /** What the accelerometer reads with the device upright and turned by degrees from portrait. */
    private void tilt(int degrees) {
        double angle = Math.toRadians(degrees);
        // Worked values: tilt(90) gives x = -9.81 and y ≈ 0, tilt(0) gives x = 0 and y = 9.81; z
        // stays 0.
        send(accelerometer, (float) (-9.81 * Math.sin(angle)), (float) (9.81 * Math.cos(angle)), 0f);
    }

    /** Motion times its hold on the wall clock. */
    private static void holdPasses() throws InterruptedException {
        // 300 ms of real time must exceed the hold; idling the looper would not move the wall
        // clock.
        Thread.sleep(300);
    }

    private boolean listening(MotionDelegate motion) {
        // Checks the registration for the rotation vector only, with the delegate itself as the
        // listener.
        return shadowOf(sensors).hasListener((SensorEventListener) motion, rotation);
    }

    @Test
    public void standardDeviceGivesAttitudeAndOrientationWhileResumed() {
        device(true);
        ActivityController<MainActivity> controller = AppRun.startController();
        MotionDelegate motion = AppRun.delegate(MotionDelegate.class);
        // With the gyroscope, the profile rates STANDARD.
        assertEquals(VisualisationMode.STANDARD, NativeEngine.standIn(ConfigurationStandIn.class).mode);
        assertTrue(listening(motion));

        // Four values arrive and are passed through in order.
        send(rotation, 0.1f, 0.2f, 0.3f, 0.9f);
        assertEquals(asList(0.1f, 0.2f, 0.3f, 0.9f), motion.getDeviceAttitude());
        tilt(90);
        // The first orientation seen is applied at once: tilt(90) maps to LANDSCAPERIGHT.
        assertEquals(asList(DeviceOrientation.LANDSCAPERIGHT), NativeEngine.standIn(MotionStandIn.class).orientations);

        // Pausing unregisters the rotation listener, and resuming registers it again.
        controller.pause();
        assertFalse(listening(motion));
        controller.resume();
        assertTrue(listening(motion));

        // Terminated, it leaves no sensor listener behind, the orientation listener's included.
        ((Motion) motion).terminate();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void threeValueRotationVectorRebuildsW() {
        device(true);
        AppRun.start();
        MotionDelegate motion = AppRun.delegate(MotionDelegate.class);
        // Only x, y and z are sent, so w is rebuilt as sqrt(1 - 0.6²) = sqrt(0.64) = 0.8.
        send(rotation, 0.6f, 0f, 0f);
        List<Float> attitude = motion.getDeviceAttitude();
        assertEquals(0.6f, attitude.get(0), 1e-6f);
        assertEquals(0.8f, attitude.get(3), 1e-6f);
    }

    @Test
    public void liteDeviceNeverListensForAttitude() {
        device(false);
        AppRun.start();
        MotionDelegate motion = AppRun.delegate(MotionDelegate.class);
        assertEquals(VisualisationMode.LITE, NativeEngine.standIn(ConfigurationStandIn.class).mode);
        // Even an explicit start() registers nothing in LITE mode.
        motion.start();
        assertFalse(listening(motion));
    }

    @Test
    public void orientationIsAppliedOncePerChangeInItsBandsAfterTheHold() throws InterruptedException {
        device(false);
        AppRun.start();
        tilt(45);          // between bands: still unknown
        tilt(335);         // PORTRAIT
        tilt(90);          // within the hold
        // The tilt(90) reading came within the hold after PORTRAIT, so it is dropped rather than
        // deferred and never appears in the list.
        holdPasses();
        tilt(26);          // between bands: stays PORTRAIT
        tilt(25);          // PORTRAIT again
        tilt(115);         // LANDSCAPERIGHT
        holdPasses();
        tilt(155);         // PORTRAITUPSIDEDOWN
        holdPasses();
        tilt(295);         // LANDSCAPELEFT
        // Four entries, one per change; the repeated PORTRAIT at 25 and the readings between bands
        // add nothing.
        assertEquals(asList(DeviceOrientation.PORTRAIT, DeviceOrientation.LANDSCAPERIGHT,
                DeviceOrientation.PORTRAITUPSIDEDOWN, DeviceOrientation.LANDSCAPELEFT),
                NativeEngine.standIn(MotionStandIn.class).orientations);
    }
}
