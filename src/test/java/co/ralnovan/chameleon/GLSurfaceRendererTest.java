/*
 * Follows the GL renderer on MainActivity's surface through its life: the first resize, render
 * requests, loss of context when the activity is recreated, and shutdown through the navigation
 * delegate. Each renderer's NativeCall list is turned into strings and compared with an expected
 * call built from the view's real size and density. The screen-size qualifier decides whether the
 * device class is PHONE or TABLET. A last test checks that the shutdown callback runs only once.
 */
package co.ralnovan.chameleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import co.ralnovan.engine.MediaPainterStandIn;
import co.ralnovan.engine.NativeCall;
import co.ralnovan.engine.NativeEngine;
import co.ralnovan.engine.RendererStandIn;
import co.ralnovan.generated.mediaPainter.NavigationDelegate;
import co.ralnovan.generated.mediaPainter.RendererDelegate;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GLSurfaceRendererTest {

    @Test
    @Config(qualifiers = "large-xxhdpi")
    public void rendererFollowsTheSurfaceFromCreationToShutdown() {
        // A controller, not just an activity, so the test can recreate the activity later.
        ActivityController<MainActivity> controller = AppRun.startController();
        RendererStandIn first = NativeEngine.standIn(RendererStandIn.class);
        // Before anything else, the renderer's only call is one resize, and a large screen still
        // counts as PHONE.
        assertEquals(List.of(resize(controller.get(), "PHONE")), calls(first));
        int renders = first.getRenderCount();
        // The boot itself has already drawn at least one frame.
        assertTrue(renders > 0);
        controller.get().getSurfaceView().requestRender();
        AppRun.idle();
        // One requestRender followed by idling produces exactly one more frame.
        assertEquals(renders + 1, first.getRenderCount());

        // A recreated surface comes with a new GL context: the old renderer loses its context.
        controller.recreate();
        AppRun.idle();
        // A new RendererStandIn is created for the recreated surface.
        RendererStandIn second = NativeEngine.standIn(RendererStandIn.class);
        assertNotSame(first, second);
        // Index 1 because the old renderer's first call was its resize.
        assertEquals("contextLost()", calls(first).get(1));
        assertEquals(List.of(resize(controller.get(), "PHONE")), calls(second));

        // Closing the app has three effects: the renderer is asked to shut down, the painter is
        // terminated, and the activity finishes.
        AppRun.delegate(NavigationDelegate.class).closeApplication();
        AppRun.idle();
        assertEquals("requestShutdown()", calls(second).get(1));
        assertTrue(NativeEngine.standIn(MediaPainterStandIn.class).isTerminated());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void extraLargeScreensAreTablets() {
        MainActivity activity = AppRun.start();
        assertEquals(List.of(resize(activity, "TABLET")), calls(NativeEngine.standIn(RendererStandIn.class)));
    }

    @Test
    public void shutdownCallbackRunsOnceThoughCompletionIsReportedAgain() {
        AppRun.start();
        GLSurfaceRenderer renderer = (GLSurfaceRenderer) AppRun.delegate(RendererDelegate.class);
        AtomicInteger runs = new AtomicInteger();

        // requestShutdown may already report completion in this environment, and shutdownCompleted
        // reports it again; the count of 1 shows the callback is not rerun.
        renderer.requestShutdown(runs::incrementAndGet);
        renderer.shutdownCompleted();

        assertEquals(1, runs.get());
    }

    /** What the renderer is told for the surface view's size: dp, and pixels per dp. */
    private static String resize(MainActivity activity, String deviceClass) {
        View view = activity.getSurfaceView();
        float density = activity.getResources().getDisplayMetrics().density;
        // Integer pixels divided by the float density gives dp. For example, 1080 px at density
        // 3.0 prints as 360.0.
        return "contextAvailableOrResize(" + view.getWidth() / density + ", " + view.getHeight() / density
                + ", 0.0, 0.0, 0.0, 0.0, " + density + ", PORTRAITTOP, " + deviceClass + ")";
    }

    private static List<String> calls(RendererStandIn renderer) {
        // NativeCall.toString gives forms like "contextLost()", so whole calls can be compared as
        // strings.
        return renderer.calls.stream().map(NativeCall::toString).toList();
    }
}
