/*
 * Gives the generated navigation layer a way to close the app. It registers with
 * NavigationInterface on construction, releases it on terminate, and forwards closeApplication to
 * the activity it holds weakly; updateActivity logs the call and replaces that activity.
 */
package co.ralnovan.chameleon.delegates;

import android.util.Log;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.NavigationDelegate;
import co.ralnovan.generated.mediaPainter.NavigationInterface;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;

public class Navigation extends NavigationDelegate {
    private static final String TAG = "Navigation";
    // Do not hold a strong reference to this activity to avoid memory leaks
    private WeakReference<MainActivity> activity;

    public Navigation(IMediaPainterActivity mainActivity) {
        activity = new WeakReference<>(mainActivity.getActivity());
        NavigationInterface.Register(this);
    }
    public void updateActivity(IMediaPainterActivity mainActivity) {
        Crashlytics.log(Log.DEBUG, TAG, "updateActivity : updateActivity called");
        activity = new WeakReference<>(mainActivity.getActivity());
    }
    public void terminate() {
        NavigationInterface.Release();
    }
    @Override
    public void closeApplication() {
        Crashlytics.log(Log.DEBUG, TAG, "closeApplication()");
        // The activity is read at call time, so the close goes to whichever activity
        // updateActivity set last.
        activity.get().getActivity().closeApplication();
    }
}
