/*
 * Checks that the navigation delegate's closeApplication() tears the app down. The renderer gets a
 * shutdown request, the media painter is terminated, the current activity finishes, Robolectric's
 * process shadow records a kill, and the listed delegates are no longer registered with
 * NativeEngine. AppRun.idle() after the call lets work queued on the main looper run before the
 * checks.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.engine.MediaPainterStandIn;
import co.ralnovan.engine.NativeEngine;
import co.ralnovan.engine.RendererStandIn;
import co.ralnovan.generated.mediaPainter.NavigationDelegate;
import co.ralnovan.generated.mediaPainter.PaintCalculatorDelegate;
import co.ralnovan.generated.mediaPainter.PermissionsDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void closeApplicationShutsTheRendererDownTerminatesThePainterAndEndsTheProcess() {
        MainActivity activity = AppRun.start();

        AppRun.delegate(NavigationDelegate.class).closeApplication();
        AppRun.idle();

        // Index 1: the shutdown request is the renderer's second recorded call, and one call comes
        // before it.
        assertEquals("requestShutdown", NativeEngine.standIn(RendererStandIn.class).calls.get(1).method);
        assertTrue(NativeEngine.standIn(MediaPainterStandIn.class).isTerminated());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Each listed delegate type must have been unregistered, so NativeEngine.delegate returns
        // null for it.
        for (Class<?> type : new Class<?>[] {NavigationDelegate.class, PermissionsDelegate.class,
                PaintCalculatorDelegate.class}) {
            assertNull(type.getSimpleName(), NativeEngine.delegate(type));
        }
    }

    @Test
    public void closeApplicationClosesTheLatestActivity() {
        ActivityController<MainActivity> controller = AppRun.startController();
        MainActivity first = controller.get();
        // recreate() yields a new activity; closeApplication must finish that one and leave the
        // first alone.
        MainActivity second = controller.recreate().get();
        AppRun.idle();

        AppRun.delegate(NavigationDelegate.class).closeApplication();
        AppRun.idle();

        assertTrue(second.isFinishing());
        assertFalse(first.isFinishing());
    }
}
