/*
 * Sends diagnostic messages from the logging interface to the Crashlytics log under the tag "C++",
 * and reports its exception messages as non-fatal exceptions.
 */
package co.ralnovan.chameleon.delegates;

import android.util.Log;

import co.ralnovan.generated.mediaPainter.LoggingDelegate;
import co.ralnovan.generated.mediaPainter.LoggingInterface;

import com.crashlytics.android.Crashlytics;

public class Logging extends LoggingDelegate {
    public static final String TAG = "C++";

    public Logging() {
        LoggingInterface.Register(this);
    }
    @Override
    public void logDiagnostic(String message) {
        Crashlytics.log(Log.DEBUG, TAG, message);
    }
    @Override
    public void logException(String message) {
        // The message is wrapped in a RuntimeException, so its stack trace points here rather than
        // at the message's source.
        Crashlytics.logException(new RuntimeException(message));
    }
}
