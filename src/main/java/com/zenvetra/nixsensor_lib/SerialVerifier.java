package com.zenvetra.nixsensor_lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Verifies serial numbers of scanned sensors when they connect. The serial numbers are approved
 * on a web page which this class loads. If the web page contains text saying the serial is good,
 * then the sensor is approved. Also records connections and scans with Google Analytics.
 */
public class SerialVerifier
{
    /**
     * Two lowercase hex digits per byte: OR-ing with 0x100 forces three digits so substring(1, 3)
     * keeps the leading zero, for example 0x0A becomes "10a" and then "0a". Returns null if MD5 is
     * unavailable.
     */
    private static String md5Hex (String message)
    {

            try
            {
                MessageDigest md = MessageDigest.getInstance("MD5");
                final byte[] digestBytes = md.digest( message.getBytes() );
                StringBuilder sb = new StringBuilder();
                for (byte digestByte : digestBytes)
                    sb.append(Integer.toHexString((digestByte & 0xFF) | 0x100).substring(1, 3));

                return sb.toString();
            } catch (NoSuchAlgorithmException e)
            {

            }
            return null;
    }//md5Hex
        private static String getVersion (Context context)
        {
            return context.getString(R.string.version);
        }

        private static String getAllowedNote (Context context)
        {
            return context.getString(R.string.allowedNote);
        }

    /**
     * Checks a sensor serial number. Caveats:
     *
     * - Approvals are cached, so a serial that was approved once is approved immediately afterwards.
     * - This is a synchronous network call, so call it on a background thread.
     *
     * @param serialToVerify Serial number of sensor.
     * @return True if serial is on allowed list, false if not or error occurred.
     */
    public static boolean isSerialApproved(Context context, String serialToVerify)
        {
                // check cache -- try to minimize network queries
                if (isCachedApproval(context, serialToVerify)) return true;

                // The version resource is both sent with the request and mixed into the cache key,
                // so changing it makes earlier cached approvals miss.
                final String id = getVersion(context);
                final String url = "https://serial-check.example/verify/Check.php?UUID="+id+"&SERIAL="+serialToVerify;
                HttpsURLConnection urlConnection = null;
                BufferedReader in = null;

                    try
                    {
                        URL obj = new URL(url);
                        urlConnection = (HttpsURLConnection) obj.openConnection();

                        urlConnection.connect();

                        in = new BufferedReader( new InputStreamReader( obj.openStream() ) );
                        String inputLine;

                        while ((inputLine = in.readLine()) != null)
                        {
                            // Any line containing the marker approves the serial; it does not need
                            // to match the whole line.
                            if (inputLine.contains("APPROVED: True"))
                            {
                                // cache the result of this remote call
                                cacheApproval(context, serialToVerify);

                                return true;
                            }
                        }

                        in.close();

                        return false;

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        // Network or parse errors report "not approved" and cache nothing, so the
                        // next call retries.
                        return false;
                    }
                    finally
                    {
                        // Runs on every return path, including the early approval return.
                        if (urlConnection != null) urlConnection.disconnect();
                    }

        }


    public static boolean containsAllowedNote(Context context, String notesToVerify )
    {
        // Plain substring test against the allowedNote resource.
        return notesToVerify.contains(getAllowedNote(context));
    }

    /**
     * Checks if the serialToVerify has already been cached, using an md5 hash of the
     * version string followed by serialToVerify as the key.
     *
     * @return True if pair was cached, false if not.
     */
    private static boolean isCachedApproval(Context context, String serialToVerify)
    {
        // Must build the key exactly like cacheApproval, or cached approvals are never found.
        String sn = md5Hex(getVersion(context) + serialToVerify);

        // The preference file name must match cacheApproval.
        SharedPreferences prefs = context.getSharedPreferences("GooglePlayServices", Context.MODE_PRIVATE);
        return prefs.getBoolean(sn, false);
    }

    /**
     * Caches the approval under the md5 hash of the version string followed by serialToVerify.
     *
     * @param serialToVerify Serial number of sensor that will be cached.
     */
    private static void cacheApproval(Context context, String serialToVerify)
    {
        String sn = md5Hex(getVersion(context) + serialToVerify);

        SharedPreferences prefs = context.getSharedPreferences("GooglePlayServices", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(sn, true).apply();
    }

    /**
     * Records a device connection with google analytics.
     * @param tracker Google analytics tracker.
     * @param device  Connected device.
     */
    public static void trackDeviceConnected(Context context, Tracker tracker, NixDevice device)
    {
        String id = getVersion(context);
        String label = String.format(Locale.CANADA, "%s,%s,%s",
                device.getDeviceType(),
                device.getFirmwareRevision(),
                device.getNote()
        );

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("device_connected")
                .setAction(id)
                .setLabel(label);

        tracker.send(builder.build());
    }

    /**
     * Records a color scan with google analytics.
     * @param tracker Google analytics tracker.
     * @param color   Scanned color.
     */
    public static void trackColorScanned(Context context, Tracker tracker, NixScannedColor color, NixDevice device)
    {
        String id = getVersion(context);
        double[] lab = color.toLabValue();
        // Locale.CANADA fixes '.' as the decimal point and the id is four uppercase hex digits, so
        // Lab (50, 0, 0) with id 8 gives "50.00,0.00,0.00,0008," followed by the device type.
        String label = String.format(Locale.CANADA, "%.2f,%.2f,%.2f,%04X,%s",
                lab[0], lab[1], lab[2],
                color.illuminantId,
                device.getDeviceType()
        );

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("color_scanned")
                .setAction(id)
                .setLabel(label)
                .setValue(color.illuminantId);

        tracker.send(builder.build());
    }
}
