/*
 * Checks that the logging delegate writes diagnostics as debug entries and exceptions as error
 * entries carrying a throwable, both read back through Robolectric's log shadow.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.generated.mediaPainter.LoggingDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void diagnosticsAndExceptionsReachTheLog() {
        AppRun.start();
        LoggingDelegate logging = AppRun.delegate(LoggingDelegate.class);

        logging.logDiagnostic("painter ready");
        logging.logException("texture upload failed");

        // Diagnostics go under the tag "C++"; the first entry for that tag must be the one logged
        // above.
        LogItem diagnostic = ShadowLog.getLogsForTag("C++").get(0);
        assertEquals(Log.DEBUG, diagnostic.type);
        assertEquals("painter ready", diagnostic.msg);
        // The exception is found across every tag: only the ERROR level and the throwable's
        // message are fixed, and the text arrives as that message rather than as the log message.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.type == Log.ERROR
                && item.throwable != null && "texture upload failed".equals(item.throwable.getMessage())));
    }
}
