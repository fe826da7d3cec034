/*
 * Checks that the web delegate taken from a freshly started app turns each request into the
 * matching screen action. A page becomes an alert dialog holding a WebView, a phone number becomes
 * a dial intent, a video becomes a view intent at a whole-second start time, and a link becomes a
 * view intent. startApp runs before each test, and started() reads, one per call, the activities
 * the main activity launched.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.VideoSource;
import co.ralnovan.generated.mediaPainter.WebDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private MainActivity main;
    private WebDelegate web;

    @Before
    public void startApp() {
        main = AppRun.start();
        web = AppRun.delegate(WebDelegate.class);
    }

    /** The action and address of the activity started last. */
    private String started() {
        // getNextStartedActivity consumes the intent it returns, so each call to started() gives
        // the next launch in order; each assertion must follow exactly one launch.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void pagesCallsVideosAndLinksOpen() {
        web.showWebView("https://example.com/help", "Help");
        // Queued work is run before the latest dialog is read, so the dialog is checked only after
        // idling.
        AppRun.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help", shadowOf(dialog).getTitle().toString());
        assertEquals("https://example.com/help", shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());

        web.makeCall("01632960123");
        assertEquals(Intent.ACTION_DIAL + " tel:01632960123", started());

        web.playVideo("abc123", VideoSource.YOUTUBE, 75.6f);
        // The offset 75.6 is cut to 75, not rounded to 76, and travels as the query parameter
        // t=75s.
        assertEquals(Intent.ACTION_VIEW + " https://www.youtube.com/watch?v=abc123&t=75s", started());

        web.openLink("https://example.com/colours");
        assertEquals(Intent.ACTION_VIEW + " https://example.com/colours", started());
    }

    @Test
    public void vimeoVideosOpenAtTheirStartTimeToo() {
        web.playVideo("76979871", VideoSource.VIMEO, 90f);
        // Vimeo takes the start offset in the fragment, #t=90s, rather than in a query parameter.
        assertEquals(Intent.ACTION_VIEW + " https://vimeo.com/76979871#t=90s", started());
    }

    @Test
    public void theWebServiceIsReleasedWhenTheAppCloses() {
        assertNotNull(web);
        // Closing the app must drop the delegate, so looking it up again after idling yields null.
        main.closeApplication();
        AppRun.idle();
        assertNull(AppRun.delegate(WebDelegate.class));
    }
}
