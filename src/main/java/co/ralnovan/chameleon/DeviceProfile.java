package co.ralnovan.chameleon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import co.ralnovan.generated.mediaPainter.VisualisationMode;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * <h1>DeviceProfile: Determines if the device is eligible for the advanced visualisation modes</h1>
 * <p>
 * This class returns a profile of the device to determine if it is eligible for the advanced visualisation modes.
 * <p>
 *
 * <ul>
 * <li>64-bit devices use the STANDARD mode if they have a valid gyroscope, otherwise the LITE mode.</li>
 * <li>Other devices need at least two cores, a CPU with a clock of at least 1.19 GHz and NEON support
 * for the LITE mode; the STANDARD mode also needs 1.5 GHz and a valid gyroscope.</li>
 *
 * Devices that fulfil neither are not supported.
 *
 *</ul>
 *
 */

public class DeviceProfile
{
    private static String TAG = "++ DeviceProfile";

    private static final int MINIMUM_CORES = 2;

    /**
     * Compared with sysfs cpuinfo_max_freq, which is in kHz: 1190000 is 1.19 GHz and 1500000 is
     * 1.5 GHz.
     */
    private static final int MINIMUM_CPU_FREQUENCY_FOR_LITE = 1190000;
    private static final int MINIMUM_CPU_FREQUENCY_FOR_STANDARD = 1500000;

    /**
     * Returns the highest maximum CPU frequency of the given number of cores
     */
    public static int getCPUMaxFrequency(int processorCount)
    {
        int maxFreq = 0;

        // Reads cores 0 to processorCount-1 and skips any core whose file can't be read or parsed.
        // With processorCount 0 or no readable core the result is 0, which is below both
        // thresholds.
        for (int i = 0; i < processorCount; i++) {
            try {
                File curCpu = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
                BufferedReader br = new BufferedReader(new FileReader(curCpu));
                String curLine = br.readLine();
                if (curLine != null) {
                    try {
                        int curFreq = Integer.parseInt(curLine);
                        Crashlytics.log(Log.INFO, TAG,  String.format("Core %d cpu = %d", i, curFreq));

                        if (curFreq > maxFreq) {
                            maxFreq = curFreq;
                        }

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                br.close();
            } catch (IOException e) {
                Crashlytics.log(Log.INFO, TAG,  String.format("Failed to get info for core %d", i));
            }
        }

        Crashlytics.log(Log.INFO, TAG,  String.format("getCPUMaxFrequency = %d", maxFreq));
        return maxFreq;
    }



    /**
     * All three features must be declared; a null PackageManager counts as unsupported.
     */
    private static boolean validateFeatures(AppCompatActivity activity)
    {
        boolean isValid = true;
        final PackageManager pManager = activity.getPackageManager();
        if( pManager == null ) return false;

        isValid = isValid && pManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        isValid = isValid && pManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        isValid = isValid && pManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);

        return isValid;
    }

    /**
     * Check that the phone has the correct sensor devices.
     */
    private static boolean validateSensors(AppCompatActivity activity)
    {
        boolean isValid = true;

        // Check we can actually get a sensor for each of the IMU devices we use
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if( sensors == null ) return false;

        // All four sensors must exist. The rotation vector is required here though
        // validateFeatures has no matching check.
        isValid = isValid && sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        isValid = isValid && sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
        isValid = isValid && sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
        isValid = isValid && sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;

        return isValid;
    }

    /**
     * Check that the phone has a valid gyroscope.
     */
    public static boolean hasValidGyro(AppCompatActivity activity)
    {
        boolean isValid = true;

        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.getDefault());
        String model = Build.MODEL.toLowerCase(Locale.getDefault());

        // Models excluded regardless of their reported sensors
        isValid = isValid && !(manufacturer.equals("motorola") && model.startsWith("xoom 2"));
        // The model exclusions are checked first, so excluded devices return without querying
        // sensors or features.
        isValid = isValid && !(manufacturer.equals("samsung") && model.startsWith("nexus 10"));

        if( !isValid ) {
            Crashlytics.log(Log.INFO, TAG, String.format("hasValidGyro (manufacturer and model) = %s", "false"));
            return false;
        }

        // Both checks run before they are combined so both results get logged.
        boolean hasValidSensors = validateSensors(activity);
        boolean hasValidFeatures = validateFeatures(activity);

        Crashlytics.log(Log.INFO, TAG, String.format("hasValidGyro (sensors) = %s", hasValidSensors));
        Crashlytics.log(Log.INFO, TAG, String.format("hasValidGyro (features) = %s", hasValidFeatures));

        isValid = isValid && hasValidSensors && hasValidFeatures;

        return isValid;
    }


    /**
     * Picks the mode from /proc/cpuinfo, sysfs frequencies and the gyroscope checks. A failed read
     * of /proc/cpuinfo leaves zero cores and no NEON, which makes a 32-bit device NOTSUPPORTED.
     */
    public static VisualisationMode getVisualisationModeForDevice(AppCompatActivity activity) {
        // Count the cores and look for NEON support

        int processorCount = 0;
        int maxFreq = 0;
        boolean neonSupportCheck = false;

        try {
            File file = new File("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(new FileReader(file));

            String curLine;
            while ((curLine = br.readLine()) != null) {
                String[] lineSplit = curLine.trim( )
                                            .split(":");
                // Lines with no colon or more than one colon are skipped.
                if( lineSplit.length != 2 ) continue;

                String key = lineSplit[0].trim();
                String value = lineSplit[1].trim();

                // Each "processor" entry counts one core.
                if( key.equals("processor")) {
                    processorCount++;
                    continue;
                }

                if( key.equals("Features")) {
                    String[] valueSplit = value.split(" ");
                    for( String feature : valueSplit ) {

                        // The flag is overwritten for every feature. It ends true only if the last
                        // "Features" line lists neon or asimd; a later line without them sets it
                        // back to false.
                        if( feature.equalsIgnoreCase("neon") || feature.equalsIgnoreCase("asimd") ) {
                            neonSupportCheck = true;
                        } else {
                            neonSupportCheck = false;
                        }

                        if( neonSupportCheck ) {
                            break;
                        }
                    }
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        maxFreq = getCPUMaxFrequency(processorCount);

        Crashlytics.log(Log.INFO, TAG,  "getVisualisationModeForDevice: processorCount : " + processorCount);
        Crashlytics.log(Log.INFO, TAG, "getVisualisationModeForDevice: cpu freq : " + maxFreq );
        Crashlytics.log(Log.INFO, TAG, "getVisualisationModeForDevice: neonSupportCheck : " + neonSupportCheck );

        // SDK is tested first because SUPPORTED_64_BIT_ABIS exists only from Lollipop, and &&
        // keeps older devices from reading it. 64-bit devices are never NOTSUPPORTED and ignore
        // core count, frequency and NEON.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_64_BIT_ABIS.length > 0)
        {
            if( !hasValidGyro(activity)) {
                Crashlytics.log(Log.INFO, TAG, "getVisualisationModeForDevice: LITE");
                return VisualisationMode.LITE;
            }

            Crashlytics.log(Log.INFO, TAG, "getVisualisationModeForDevice: STANDARD");
            return VisualisationMode.STANDARD;
        }
        else
        if( processorCount < MINIMUM_CORES || maxFreq < MINIMUM_CPU_FREQUENCY_FOR_LITE || !neonSupportCheck ) {
            Crashlytics.log(Log.INFO, TAG, "getVisualisationModeForDevice: NOT SUPPORTED");
            return VisualisationMode.NOTSUPPORTED;
        } else {

            // Devices reaching here already meet the LITE minimums. STANDARD also needs 1.5 GHz
            // and a valid gyroscope.
            if( maxFreq < MINIMUM_CPU_FREQUENCY_FOR_STANDARD || !hasValidGyro(activity)) {
                Crashlytics.log(Log.INFO, TAG, "getVisualisationModeForDevice: LITE");
                return  VisualisationMode.LITE;
            }

            Crashlytics.log(Log.INFO, TAG, "getVisualisationModeForDevice: STANDARD");
            return VisualisationMode.STANDARD;
        }
    }

    /**
     * Check that the phone has the correct hardware to use Chameleon in standard mode.
     */
    public static boolean hasValidHardware(AppCompatActivity activity) {

        // Runs the full detection, including file reads and Crashlytics logging, on every call.
        return getVisualisationModeForDevice( activity ) == VisualisationMode.STANDARD;
    }

    /**
     * Returns the photo resolution to request on this device.
     */
    public static DesiredPhotoResolution getDesiredPhotoResolutionForDevice() {
        // API 21 and later get 1920x1080; older releases get 640x480.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                new DesiredPhotoResolution(1920, 1080) :
                new DesiredPhotoResolution(640, 480);
    }
}
