/*
 * Checks one cold start under Robolectric from end to end. It stores a deep link in
 * MainApplication before anything runs, boots MainActivity through AppRun, and then inspects three
 * results: the splash screen state, the delegates registered with NativeEngine, and where the
 * stored link ended up.
 */
package co.ralnovan.chameleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import co.ralnovan.engine.DeepLinkStandIn;
import co.ralnovan.engine.NativeEngine;
import co.ralnovan.generated.mediaPainter.AnalyticsDelegate;
import co.ralnovan.generated.mediaPainter.DialogDelegate;
import co.ralnovan.generated.mediaPainter.GestureRecordPlaybackDelegate;
import co.ralnovan.generated.mediaPainter.LocalisationDelegate;
import co.ralnovan.generated.mediaPainter.LoggingDelegate;
import co.ralnovan.generated.mediaPainter.MotionDelegate;
import co.ralnovan.generated.mediaPainter.NavigationDelegate;
import co.ralnovan.generated.mediaPainter.NetworkDelegate;
import co.ralnovan.generated.mediaPainter.NixColorSensorDelegate;
import co.ralnovan.generated.mediaPainter.NotesDelegate;
import co.ralnovan.generated.mediaPainter.PaintCalculatorDelegate;
import co.ralnovan.generated.mediaPainter.PaymentRequestDelegate;
import co.ralnovan.generated.mediaPainter.PermissionsDelegate;
import co.ralnovan.generated.mediaPainter.PhotoDelegate;
import co.ralnovan.generated.mediaPainter.RendererDelegate;
import co.ralnovan.generated.mediaPainter.ShareDelegate;
import co.ralnovan.generated.mediaPainter.SocialDelegate;
import co.ralnovan.generated.mediaPainter.StoreLocatorDelegate;
import co.ralnovan.generated.mediaPainter.SurveyDelegate;
import co.ralnovan.generated.mediaPainter.TextEntryDelegate;
import co.ralnovan.generated.mediaPainter.VideoCaptureDelegate;
import co.ralnovan.generated.mediaPainter.WebDelegate;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityBootsThePainterAndHandsOverAPendingDeepLink() {
        MainApplication app = MainApplication.getInstance();
        // The link is set before the painter exists, so the application has to hold it until the
        // boot can hand it over.
        app.setOpenURL("visualiser://share/project-1");

        // When this returns, the boot has been run to completion, which is why the assertions
        // below can read its final state without waiting.
        MainActivity activity = AppRun.start();

        ProgressBar progress = activity.findViewById(R.id.splashProgressBar);
        // A finished boot leaves the progress bar full at 100, sets startupComplete and hides the
        // splash view with GONE, not INVISIBLE.
        assertEquals(100, progress.getProgress());
        assertTrue(app.startupComplete);
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());

        // The list has one entry for each of the 22 imported delegate interfaces, and each must be
        // registered with the engine after boot.
        for (Class<?> type : Arrays.asList(AnalyticsDelegate.class, NetworkDelegate.class,
                PaymentRequestDelegate.class, WebDelegate.class, SocialDelegate.class, PhotoDelegate.class,
                MotionDelegate.class, ShareDelegate.class, NavigationDelegate.class, TextEntryDelegate.class,
                VideoCaptureDelegate.class, LoggingDelegate.class, DialogDelegate.class, NotesDelegate.class,
                SurveyDelegate.class, PermissionsDelegate.class, LocalisationDelegate.class,
                NixColorSensorDelegate.class, StoreLocatorDelegate.class, PaintCalculatorDelegate.class,
                GestureRecordPlaybackDelegate.class, RendererDelegate.class)) {
            // The simple name is the assertion message, so a failure names the delegate that is
            // missing.
            assertNotNull(type.getSimpleName(), NativeEngine.delegate(type));
        }

        // A singleton list means the pending link was delivered exactly once, with no other link
        // before or after it.
        assertEquals(Collections.singletonList("visualiser://share/project-1"),
                NativeEngine.standIn(DeepLinkStandIn.class).urls);
        // The application clears its stored link once it is handed over, so a later boot cannot
        // deliver it again.
        assertNull(app.getOpenURL());
    }
}
