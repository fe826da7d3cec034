/*
 * Forwards analytics calls from the generated media-painter layer to Segment, but only when the
 * configured endpoint looks like a URL. The constructor registers the instance with
 * AnalyticsInterface, and terminate releases it. Each override builds a Segment client from the
 * current activity, endpoint URL and write key; when the endpoint does not look like a URL, it
 * writes a Crashlytics debug line instead. A static track helper packs a property map into one
 * JSON string under "data" and sends it as an "event" through the application's media painter
 * analytics. The activity is held weakly and is swapped by updateActivity.
 */
package co.ralnovan.chameleon.delegates;

import android.util.Log;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.chameleon.MainApplication;
import co.ralnovan.generated.mediaPainter.AnalyticsDelegate;
import co.ralnovan.generated.mediaPainter.AnalyticsInterface;

import com.crashlytics.android.Crashlytics;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class AnalyticsProxy extends AnalyticsDelegate {
    public static final String TAG = "AnalyticsProxy";
    // Do not hold a strong reference to this activity to avoid memory leaks
    WeakReference<MainActivity> context;
    String endpointURL;
    String endpointWriteKey;

    public AnalyticsProxy(IMediaPainterActivity activity, String endpointURL, String endpointWriteKey) {
        this.context = new WeakReference<>(activity.getActivity());
        this.endpointURL = endpointURL;
        this.endpointWriteKey = endpointWriteKey;
        AnalyticsInterface.Register(this);
     }
    public void updateActivity(IMediaPainterActivity mainActivity) {
        context = new WeakReference<>(mainActivity.getActivity());
    }
    public void terminate() {
        AnalyticsInterface.Release();
    }
    @Override
    public void track(String eventName, HashMap<String, String> eventProperties) {
        Properties props = new Properties();
        props.putAll(eventProperties);
        if(isURL(endpointURL)) {
            Analytics.with(context.get(), endpointURL, endpointWriteKey)
                    .track(eventName, props);
        } else {
            Crashlytics.log(Log.DEBUG, TAG, "track : endpointURL: " + endpointURL);
        }
    }
    public static void track(HashMap<String, String> eventProperties) {
        HashMap<String, String> eventData = new HashMap<>();
        // Example: the map {"a":"1"} becomes eventData {"data":"{\"a\":\"1\"}"}, so the receiver
        // sees one property that holds the whole map as JSON text.
        eventData.put("data", (new JSONObject(eventProperties)).toString());
        MainApplication
                .getInstance()
                .mMediaPainter
                .getAnalytics()
                .track("event", eventData);

    }
    @Override
    public void identify(String userId, HashMap<String, String> userProperties) {
        if(isURL(endpointURL)) {
            Traits traits = new Traits();
            traits.putAll(userProperties);
            Analytics.with(context.get(), endpointURL, endpointWriteKey)
                    .identify(userId, traits, null);
        } else {
            Crashlytics.log(Log.DEBUG, TAG, "identify : endpointURL: " + endpointURL);
        }
    }

    @Override
    public void reset() {
        if(isURL(endpointURL)) {
            Analytics.with(context.get(), endpointURL, endpointWriteKey)
                    .reset();
        } else {
            Crashlytics.log(Log.DEBUG, TAG, "reset : endpointURL: " + endpointURL);
        }
    }
    @Override
    public void flush() {
        if(isURL(endpointURL)) {
            Analytics.with(context.get(), endpointURL, endpointWriteKey)
                    .flush();
        } else {
            Crashlytics.log(Log.DEBUG, TAG, "flush : endpointURL: " + endpointURL);
        }
    }
    private static boolean isURL(String url) {
        return  url.contains("https://");
    }
}
