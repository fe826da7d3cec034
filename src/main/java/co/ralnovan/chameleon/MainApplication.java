/*
 * Sets up crash reporting, holds process-wide singletons, and lazily creates the media painter
 * together with the Gigya and Adjust SDKs the first time a media painter activity appears. Later
 * activities only hand their new context to the existing painter. It also owns a lazily created
 * Volley request queue with tag-based cancelling, and forwards activity resume and pause to Adjust
 * through lifecycle callbacks registered at the same time as the painter is created.
 */
package co.ralnovan.chameleon;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.gigya.socialize.android.GSAPI;

import io.fabric.sdk.android.Fabric;

public class MainApplication extends MultiDexApplication {

    private static final String TAG = "MainApplication";
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static MainApplication mInstance;
    private RequestQueue mRequestQueue;
    /**
     * Created in onCreate; GLSurfaceRenderer passes it GL data each time a surface is created.
     */
    public DeviceSpecAnalytics deviceSpecAnalytics;
    /**
     * Null until the first onMediaPainterActivityCreated, then kept and updated with each new
     * activity.
     */
    public MediaPainter mMediaPainter;

    public boolean startupComplete;

    private String mOpenURL;

    @Override
    public void onCreate() {
        super.onCreate();

        deviceSpecAnalytics = new DeviceSpecAnalytics();
        
        // Use Crashlytics bug and crash reporting tool.
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        // Fabric is initialised just above, before this first Crashlytics log call.
        Crashlytics.log(Log.DEBUG, TAG, "onCreate : Started");

        mInstance = this;
        mMediaPainter = null;

        startupComplete = false;
    }

    /** Stores an open URL at the application level so it can be picked up later.
     */
    public void setOpenURL(String url) {
        mOpenURL = url;
    }

    public String getOpenURL() {return mOpenURL; }

    /**
     * Returns the instance stored by onCreate, or null if onCreate has not run yet.
     */
    public static synchronized MainApplication getInstance() {
        return mInstance;
    }

    /** Initialises the media painter with a given activity, or updates it with a new one.
     *
     */
    public void onMediaPainterActivityCreated(IMediaPainterActivity activity) {
        Crashlytics.log(Log.DEBUG, TAG, "onMediaPainterActivityCreated : Started");

        // SDK setup and lifecycle callback registration run only on this first call, so Adjust is
        // created once and its callbacks are not registered twice.
        if(mMediaPainter == null) {
            Crashlytics.log(Log.DEBUG, TAG, "onMediaPainterActivityCreated : Creating media painter object. ");
            mMediaPainter = new MediaPainter(activity);

            GSAPI.getInstance().initialize(getInstance(), mMediaPainter.getConfiguration().getGigyaKey(), mMediaPainter.getConfiguration().getGigyaDomain());

            // The production flag from the painter's configuration picks the Adjust environment;
            // false selects sandbox.
            String environment = mMediaPainter.getConfiguration().isProductionMode()? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
            Crashlytics.log(Log.DEBUG, TAG, "Will init Adjust in " + environment + " mode");

            // initialize Adjust SDK and set to production or sandbox mode
            AdjustConfig config = new AdjustConfig(this, mMediaPainter.getConfiguration().getAdjustKey(), environment);
            Adjust.onCreate(config);

            // register lifecycle callbacks to get activity state changes
            registerActivityLifecycleCallbacks(new LifecycleCallbacks());

        }
        else{
            Crashlytics.log(Log.DEBUG, TAG, "onMediaPainterActivityCreated : Updating media painter object with new context.");
            mMediaPainter.updateActivity(activity);
        }
    }

    /**
     * Created on first use from the application context and reused after.
     */
    public RequestQueue getRequestQueue() {
        Crashlytics.log(Log.DEBUG, TAG, "getRequestQueue : Called");
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        Crashlytics.log(Log.DEBUG, TAG, "addToRequestQueue : Called");
        // A null or empty tag falls back to the class tag, so such requests share one tag for
        // cancelling.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        Crashlytics.log(Log.DEBUG, TAG, "addToRequestQueue : Called");
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if the queue has not been created yet, since it is built lazily.
     */
    public void cancelPendingRequests(Object tag) {
        Crashlytics.log(Log.DEBUG, TAG, "cancelPendingRequests : Called");
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Builds a string such as "main: id - 1: priority - 5: group - main" for the calling thread.
     */
    public static String threadSignature()
    {
        Thread thread = Thread.currentThread();
        long id = thread.getId();
        String name = thread.getName();
        long priority = thread.getPriority();
        String group = thread.getThreadGroup().getName();

        return( name
                + ": id - " + id
                + ": priority - " + priority
                + ": group - " + group );
    }

    /**
     * Only resume and pause do anything; each forwards to Adjust, and the remaining callbacks are
     * empty.
     */
    private final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}
    }

}
