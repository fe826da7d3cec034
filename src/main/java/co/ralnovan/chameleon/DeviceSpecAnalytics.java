/*
 * Collects device capability facts into an untyped map, serialises the map to JSON and sends it as
 * an "event" through the media painter's analytics tracker. analyseSpec reports the GL ES level,
 * display, H.264 encoder colour formats, sensors, CPU features and memory, and merges in glData,
 * which makeGLData fills from a GL context. makeGLData must therefore run before analyseSpec for
 * the GL keys to appear in that event. analyseCamera sends a separate event for one camera's
 * preview sizes and focus modes. Both events carry event_type "device_spec" and are told apart by
 * device_spec_type.
 */
package co.ralnovan.chameleon;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

// Contains relevant info on what the device supports
// The collected info is sent as a json object in an analytics event

public class DeviceSpecAnalytics {
    private static final String TAG = "++ DeviceSpecAnalytics";
    /**
     * makeGLData writes this map and analyseSpec merges it. It is never cleared here, so a
     * repeated makeGLData call overwrites the same keys.
     */
    public HashMap glData = new HashMap();

    /**
     * Reads MainApplication.getInstance().mMediaPainter directly at the start and at the end, so
     * both must be set up before this is called. Every key is put into one map and sent as a
     * single event.
     */
    public void analyseSpec(AppCompatActivity activity) {
        HashMap analyticsData = new HashMap();
        analyticsData.put("site_code", MainApplication.getInstance().mMediaPainter.getConfiguration().getSiteCode());
        analyticsData.put("manufacturer", Build.MANUFACTURER.toLowerCase(Locale.getDefault()));
        analyticsData.put("model", Build.MODEL.toLowerCase(Locale.getDefault()));
        // hasValidHardware runs the full device profile, which reads /proc/cpuinfo and per-core
        // sysfs files. It is true only when that profile yields the STANDARD mode.
        analyticsData.put("has_valid_hardware", DeviceProfile.hasValidHardware(activity));

        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        boolean supportsEs2 = false;
        boolean supportsEs3 = false;

        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16 bits. For example, 3.1 is 0x30001 and passes both checks, while 2.0 is 0x20000
        // and sets only supportsEs2.
        if( configurationInfo.reqGlEsVersion >= 0x20000 )
        {
            supportsEs2 = true;
        }

        if( configurationInfo.reqGlEsVersion >= 0x30000 )
        {
            supportsEs3 = true;
        }

        analyticsData.put("opengl2",supportsEs2);
        analyticsData.put("opengl3",supportsEs3);


        // The width, height and density reported here come from the activity's default display.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        analyticsData.put("screen_width", metrics.widthPixels);
        analyticsData.put("screen_height", metrics.heightPixels);
        analyticsData.put("screen_density_dpi", metrics.densityDpi);

        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecList.getCodecInfoAt(i);
        }

        // All sixteen colour-format keys start as false, so the event always carries every one of
        // them. The scan below can only switch keys to true.
        analyticsData.put("color_format_yuv420_flexible",false);
        analyticsData.put("color_format_yuv422_flexible",false);
        analyticsData.put("color_format_surface",false);
        analyticsData.put("color_format_yuv411_planar",false);
        analyticsData.put("color_format_yuv411_packed_planar",false);
        analyticsData.put("color_format_yuv420_planar",false);
        analyticsData.put("color_format_yuv420_packed_planar",false);
        analyticsData.put("color_format_yuv420_semi_planar",false);
        analyticsData.put("color_format_yuv420_packed_semi_planar",false);
        analyticsData.put("color_format_yuv422_planar",false);
        analyticsData.put("color_format_yuv422_packed_planar",false);
        analyticsData.put("color_format_yuv422_semi_planar",false);
        analyticsData.put("color_format_yuv422_packed_semi_planar",false);
        analyticsData.put("color_ti_format_yuv420_packed_semi_planar",false);
        analyticsData.put("color_qcom_format_yuv420_semi_planar",false);
        analyticsData.put("color_qcom_format_yuv420_semi_planar_32m",false);
        // These are cherry picked color formats from the H264 YUV video encoder list
        {
                try {
                    boolean checkFinished = false;
                    // Codecs are scanned in list order. The scan stops at the first encoder that
                    // lists video/avc, so only that encoder's colour formats are reported, even if
                    // a later AVC encoder supports others.
                    for (int codIndex = 0; (codIndex < MediaCodecList.getCodecCount()) && !checkFinished; codIndex++) {
                        MediaCodecInfo cod = MediaCodecList.getCodecInfoAt(codIndex);
                        String lst[] = null;
                        if (cod.isEncoder()) {
                            lst = cod.getSupportedTypes();
                            for (int typeLoop = 0; typeLoop < lst.length; typeLoop++) {
                                // The type string is compared exactly, so the match depends on
                                // case.
                                if (lst[typeLoop].equals("video/avc")) {
                                    // Each colour format listed for this type switches its
                                    // matching key to true. A format listed twice just sets the
                                    // same key again.
                                    MediaCodecInfo.CodecCapabilities cap = cod.getCapabilitiesForType("video/avc");
                                    for (int capLoop = 0; capLoop < cap.colorFormats.length; capLoop++) {
                                        int colorFormat = cap.colorFormats[capLoop];

                                        switch (colorFormat) {
                                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                                                analyticsData.put("color_format_yuv420_planar", true);
                                                break;
                                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                                                analyticsData.put("color_format_yuv420_packed_planar", true);

                                                break;

                                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411PackedPlanar:
                                                analyticsData.put("color_format_yuv411_packed_planar", true);

                                                break;

                                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                                                analyticsData.put("color_format_yuv420_semi_planar", true);
                                                break;

                                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                                                analyticsData.put("color_format_yuv420_packed_semi_planar", true);
                                                break;

                                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422SemiPlanar:
                                                analyticsData.put("color_format_yuv422_semi_planar", true);
                                                break;

                                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Planar:
                                                analyticsData.put("color_format_yuv422_planar", true);
                                                break;

                                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedPlanar:
                                                analyticsData.put("color_format_yuv422_packed_planar", true);
                                                break;


                                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedSemiPlanar:
                                                analyticsData.put("color_format_yuv422_packed_semi_planar", true);
                                                break;

                                            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                                                analyticsData.put("color_ti_format_yuv420_packed_semi_planar", true);
                                                break;

                                            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                                                analyticsData.put("color_qcom_format_yuv420_semi_planar", true);
                                                break;

                                            case 0x7FA30C04: // QCOM YUV420 semi planar 32m
                                                analyticsData.put("color_qcom_format_yuv420_semi_planar_32m", true);
                                                break;

                                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface:
                                                analyticsData.put("color_format_surface", true);
                                                break;
                                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar:
                                                analyticsData.put("color_format_yuv411_planar", true);
                                                break;
                                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                                                analyticsData.put("color_format_yuv420_flexible", true);
                                                break;

                                            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible:
                                                analyticsData.put("color_format_yuv422_flexible", true);
                                                break;

                                            // An unrecognised format is only logged and leaves the
                                            // map unchanged.
                                            default:
                                                Crashlytics.log(Log.DEBUG, TAG, "H254 YUV check found unsupported color format " + colorFormat);
                                                break;

                                        }

                                    }

                                    // The break leaves the type loop, and checkFinished ends the
                                    // codec loop on its next condition check.
                                    checkFinished = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                catch ( Throwable t) {
                    // Any failure while querying codecs is logged and reported here, and the rest
                    // of the method still runs. Colour keys keep whatever values were set before
                    // the failure.
                    Crashlytics.log(Log.DEBUG, TAG,"Start : Failed to Create mediacodec" );
                    Crashlytics.logException(t);
                }
        }

            // These are the same four sensors that DeviceProfile.validateSensors combines into one
            // flag, but each one is reported separately here: true when a default sensor of that
            // type exists.
            SensorManager sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                analyticsData.put("sensor_type_accelerometer", true);
            } else {
                analyticsData.put("sensor_type_accelerometer", false);
            }
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                analyticsData.put("sensor_type_gyroscope", true);
            } else {
                analyticsData.put("sensor_type_gyroscope", false);
            }
            if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
                analyticsData.put("sensor_type_magnetic_field", true);
            } else {
                analyticsData.put("sensor_type_magnetic_field", false);
            }
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
                analyticsData.put("sensor_type_rotation_vector", true);
            } else {
                analyticsData.put("sensor_type_rotation_vector", false);
            }
            // Both flags start as false so the keys are present even when /proc/cpuinfo cannot be
            // read or has no Features line.
            analyticsData.put("hw_neon", false);
            analyticsData.put("hw_asimd", false);

            // Each line is trimmed and split on ':', and only lines that give exactly two parts
            // are used. "processor : 0" counts one core, and "Features : fp asimd" sets hw_asimd.
            // A line with a second colon gives three parts and is skipped. "key :" gives one part,
            // because split drops trailing empty strings, and is also skipped.
            int processorCount = 0;
            try {
                File file = new File("/proc/cpuinfo");
                BufferedReader br = new BufferedReader(new FileReader(file));

                String curLine;
                while ((curLine = br.readLine()) != null) {
                    String[] lineSplit = curLine.trim( )
                            .split(":");
                    if( lineSplit.length != 2 ) continue;

                    String key = lineSplit[0].trim();
                    String value = lineSplit[1].trim();

                    // Each "processor" line adds one core. The total is reported and also decides
                    // how many cores have their frequency files read below.
                    if( key.equals("processor")) {
                        processorCount++;
                        continue;
                    }

                    if( key.equals("Features")) {
                        String[] valueSplit = value.split(" ");
                        // Unlike the check in DeviceProfile, a Features line here can only set
                        // flags to true. A later line or token without neon never clears a flag
                        // set earlier.
                        for( String feature : valueSplit ) {

                            if( feature.equalsIgnoreCase("neon") ) {
                                analyticsData.put("hw_neon", true);
                            } else if( feature.equalsIgnoreCase("asimd") ) {
                                analyticsData.put("hw_asimd", true);
                            }
                        }
                    }
                }
                br.close();
            } catch (IOException e) {
                // If reading fails, processorCount keeps what was counted so far, which is 0 if
                // the file never opened, and that value is still reported.
                Crashlytics.log(Log.DEBUG, TAG,"Start : Failed to get cpu count" );
                Crashlytics.logException(e);
            }

            analyticsData.put("hw_cpucount", processorCount);
            // getCPUMaxFrequency reads cpuinfo_max_freq for cores 0 to processorCount-1 and
            // returns the highest value, in the kernel's kHz units. With a count of 0 it reads
            // nothing and reports 0.
            analyticsData.put("hw_cpumaxfrequency", DeviceProfile.getCPUMaxFrequency( processorCount));

            // Info on the current state of available memory
            ActivityManager actManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // This is a snapshot taken at call time. availMem, threshold and totalMem are byte
            // counts, and lowMemory is the system's low-memory flag.
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            analyticsData.put("hw_avail_mem", memInfo.availMem);
            analyticsData.put("hw_low_mem", memInfo.lowMemory);
            analyticsData.put("hw_mem_threshold", memInfo.threshold);
            analyticsData.put("hw_total_mem", memInfo.totalMem);

        // Merges whatever makeGLData has stored. If it has not run yet, glData is empty and the
        // event has no GL keys.
        analyticsData.putAll( glData );
        analyticsData.put("event_type", "device_spec");
        analyticsData.put("device_spec_type", "basic");
        // The whole map is serialised into one JSON string stored under "data", because track
        // receives a String-to-String map.
        JSONObject json =  new JSONObject(analyticsData);
        HashMap<String, String> details = new HashMap<>();
        details.put("data", json.toString());
        MainApplication.getInstance().mMediaPainter.getAnalytics().track("event", details);
    }

    /**
     * Needs a GL context that is current on the calling thread, such as inside a renderer
     * callback. The extension list is lowercased with Locale.ROOT so matching does not depend on
     * the device's language settings.
     */
    public void makeGLData( GL10 gl ) {
        String exts = gl.glGetString(GL10.GL_EXTENSIONS).toLowerCase(Locale.ROOT);
        Log.e(TAG, exts);
        String[] extList = new String[]{ "gl_oes_compressed_etc1_rgb8_texture",
                                        "gl_oes_compressed_paletted_texture",
                                        "gl_amd_compressed_3dc_texture",
                                        "gl_amd_compressed_atc_texture",
                                        "gl_ext_texture_compression_latc",
                                        "gl_ext_texture_compression_dxt1",
                                        "gl_ext_texture_compression_s3tc",
                                        "gl_img_texture_compression_pvrtc",
                                        "gl_oes_texture_compression_astc"};
        for( String ext : extList) {
            // Each name is true when it appears anywhere in the extension string. The check is a
            // substring test, so a name that is a prefix of a longer extension name would also
            // match.
            glData.put( ext, exts.contains(ext) );
        }

        // Renderer, vendor and version strings are stored exactly as the driver returns them,
        // without lowercasing.
        glData.put("gl_renderer", gl.glGetString(GL10.GL_RENDERER));
        glData.put("gl_vendor", gl.glGetString(GL10.GL_VENDOR));
        glData.put("gl_version", gl.glGetString(GL10.GL_VERSION));
    }

    /**
     * The camera must already be open, since its parameters are read twice. The result is sent as
     * its own event, separate from analyseSpec.
     */
    public void analyseCamera(AppCompatActivity activity, Camera camera) {
        HashMap analyticsData = new HashMap();
        // The three size keys start as false and switch to true only on an exact width and height
        // match. For a list of 1920x1080 and 1280x960, only camera_1080p becomes true, and a
        // 1080x1920 entry would not count.
        analyticsData.put("camera_1080p", false);
        analyticsData.put("camera_720p", false);
        analyticsData.put("camera_sd", false);
        List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
        for (int i = 0; i < previewSizes.size(); i++) {
            if (previewSizes.get(i).width == 1920
                    && previewSizes.get(i).height == 1080) {
                analyticsData.put("camera_1080p", true);
            }
            if (previewSizes.get(i).width == 1280
                    && previewSizes.get(i).height == 720) {
                analyticsData.put("camera_720p", true);
            }
            if (previewSizes.get(i).width == 640
                    && previewSizes.get(i).height == 480) {
                analyticsData.put("camera_sd", true);
            }
        }

        // Each key is true only when the camera lists that mode.
        List<String> focusParams = camera.getParameters().getSupportedFocusModes();
        analyticsData.put("camera_focus_auto", focusParams.contains(Camera.Parameters.FOCUS_MODE_AUTO));
        analyticsData.put("camera_focus_continuous_picture", focusParams.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE));
        analyticsData.put("camera_focus_continuous_video", focusParams.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO));
        analyticsData.put("camera_focus_edof", focusParams.contains(Camera.Parameters.FOCUS_MODE_EDOF));
        analyticsData.put("camera_focus_fixed", focusParams.contains(Camera.Parameters.FOCUS_MODE_FIXED));
        analyticsData.put("camera_focus_infinity", focusParams.contains(Camera.Parameters.FOCUS_MODE_INFINITY));
        analyticsData.put("camera_focus_macro", focusParams.contains(Camera.Parameters.FOCUS_MODE_MACRO));

        // Shares event_type with analyseSpec. device_spec_type "camera" separates this event from
        // the "basic" one.
        analyticsData.put("event_type", "device_spec");
        analyticsData.put("device_spec_type", "camera");
        JSONObject json =  new JSONObject(analyticsData);
        HashMap<String, String> details = new HashMap<>();
        details.put("data", json.toString());
        MainApplication.getInstance().mMediaPainter.getAnalytics().track("event", details);
    }
}
