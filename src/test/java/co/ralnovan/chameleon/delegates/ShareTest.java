/*
 * Tests the share delegate through the shadow activity and package manager, with an Answers
 * handler that records each callback. shareContent must start a chooser around an ACTION_SEND that
 * carries the text. A RESULT_OK then answers "share", while RESULT_CANCELED answers "cancel" once
 * and ignores any later result for the same request. sendEmail must return false and do nothing
 * while no activity handles mailto. Once one is registered, it must start that activity with the
 * address, subject and body, and answer "email".
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.ShareDelegate;
import co.ralnovan.generated.mediaPainter.ShareResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /** Plays the native library's handler: "cancel" stands for shareCancel(). */
    static class Answers extends ShareResponseHandler {
        final List<String> received = new ArrayList<>();

        @Override
        public void shareComplete(String result) {
            received.add(result);
        }

        @Override
        public void shareCancel() {
            received.add("cancel");
        }
    }

    private MainActivity main;
    private ShareDelegate share;
    private final Answers answers = new Answers();

    @Before
    public void startApp() {
        main = AppRun.start();
        share = AppRun.delegate(ShareDelegate.class);
    }

    /**
     * Asserts that shareContent accepts the link, then returns the request started for a result so
     * that answers can be delivered to it.
     */
    private ShadowActivity.IntentForResult shareLink() {
        assertTrue(share.shareContent("https://vsl.sr/project/7", answers));
        AppRun.idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Results carry no data intent, so the result code alone decides between complete and cancel.
     */
    private void answer(ShadowActivity.IntentForResult request, int resultCode) {
        shadowOf(main).receiveResult(request.intent, resultCode, null);
        AppRun.idle();
    }

    @Test
    public void contentIsOfferedThroughTheChooserAndItsResultAnswered() {
        ShadowActivity.IntentForResult request = shareLink();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        Intent send = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://vsl.sr/project/7", send.getStringExtra(Intent.EXTRA_TEXT));

        answer(request, Activity.RESULT_OK);

        assertEquals(Collections.singletonList("share"), answers.received);
    }

    @Test
    public void aCancelledShareIsAnsweredOnceOnly() {
        ShadowActivity.IntentForResult request = shareLink();
        answer(request, Activity.RESULT_CANCELED);
        // A second result for the same request must not reach the handler, so the list still holds
        // only the first answer.
        answer(request, Activity.RESULT_OK);

        assertEquals(Collections.singletonList("cancel"), answers.received);
    }

    @Test
    public void emailGoesToAMailtoAppOrReturnsFalseWithoutOne() {
        // With no activity registered for mailto, the call fails before starting anything and
        // reports nothing to the handler.
        assertFalse(share.sendEmail("paint@example.com", "My colours", "Blue walls", answers));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(answers.received.isEmpty());

        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // The filter matches an ACTION_SENDTO intent with a mailto scheme. It also needs the
        // default category, or an implicit intent would not resolve to this activity.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);

        assertTrue(share.sendEmail("paint@example.com", "My colours", "Blue walls", answers));
        Intent email = shadowOf(main).getNextStartedActivity();
        // The address goes in the URI data, and the subject and body go in extras.
        assertEquals("mailto:paint@example.com", email.getDataString());
        assertEquals("My colours", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Blue walls", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Arrays.asList("email"), answers.received);
    }
}
