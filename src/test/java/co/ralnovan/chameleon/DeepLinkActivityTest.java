/*
 * Drives DeepLinkActivity with VIEW intents. It checks which links reach the painter's deep-link
 * handler, when a link is held in MainApplication instead, and that the activity forwards to
 * MainActivity and finishes. Every accepted link is collected in DeepLinkStandIn's urls, in
 * arrival order.
 */
package co.ralnovan.chameleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import co.ralnovan.engine.DeepLinkStandIn;
import co.ralnovan.engine.NativeEngine;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    /**
     * Six links: two https hosts and two custom schemes, each scheme with a share and a visualise
     * path.
     */
    private static final String[] LINKS = {"https://vsl.sr/p1", "visualiser://share/p2",
            "visualiser://visualise/p3", "https://expert.vsl.sr/p4", "expertvis://share/p5",
            "expertvis://visualise/p6"};

    private static DeepLinkActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so any handling done in
        // those callbacks has already run.
        return Robolectric.buildActivity(DeepLinkActivity.class, intent).setup().get();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void linksUnderEachPrefixReachThePainterAndBringMainActivityForward() {
        AppRun.start();
        for (String url : LINKS) {
            DeepLinkActivity activity = open(view(url));
            Intent main = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            // The flags must equal REORDER_TO_FRONT exactly, so an existing MainActivity is reused
            // and no other flag is set.
            assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, main.getFlags());
            assertTrue(activity.isFinishing());
        }
        // Each link arrives once and in the order it was opened.
        assertEquals(Arrays.asList(LINKS), NativeEngine.standIn(DeepLinkStandIn.class).urls);
    }

    @Test
    public void linkBeforeThePainterExistsIsKeptAndHandedOverOnce() {
        // AppRun has not started yet, so the painter does not exist and the link can only be
        // stored.
        open(view("visualiser://share/p7"));
        assertEquals("visualiser://share/p7", MainApplication.getInstance().getOpenURL());

        AppRun.start();
        // Reporting the interface as created a second time must not resend the link, because the
        // store was emptied on the first hand-over.
        MainApplication.getInstance().mMediaPainter.userInterfaceCreateComplete("");
        assertEquals(Collections.singletonList("visualiser://share/p7"),
                NativeEngine.standIn(DeepLinkStandIn.class).urls);
    }

    @Test
    public void otherPrefixesOtherActionsAndIntentsWithoutDataAreIgnored() {
        // The payment path on the right scheme is not a deep-link prefix.
        open(view("visualiser://payment?order=1"));
        // The host is what counts: vsl.sr appears only in the path, so this link does not match.
        open(view("https://example.com/vsl.sr/"));
        open(new Intent(Intent.ACTION_SEND, Uri.parse("visualiser://share/p8")));
        // A VIEW intent with no data is ignored.
        open(new Intent(Intent.ACTION_VIEW));
        assertNull(MainApplication.getInstance().getOpenURL());
    }
}
