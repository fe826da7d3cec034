/*
 * Tests the survey delegate with only loopback network allowed, so its fetches and sends are
 * refused and recorded in network.refused. A form cached in preferences under its id is shown as a
 * fragment tagged "Survey" inside the main view group, themed from the form's colours. A required
 * rating keeps the first page open until it is set. The last button completes the survey, removes
 * the fragment and queues the answers, which stay queued when the send fails. A form that is
 * neither fetched nor cached answers a load failure.
 */
package co.ralnovan.chameleon.delegates;

import static co.ralnovan.chameleon.Views.all;
import static co.ralnovan.chameleon.Views.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.LoopbackOnly;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.chameleon.R;
import co.ralnovan.generated.mediaPainter.SurveyDelegate;
import co.ralnovan.generated.mediaPainter.SurveyHandler;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    /**
     * The form has two pages: a form with a required rating and an optional comment, then an end
     * page. The theme colours are the ones checked below against the views.
     */
    private static final String FORM = "{\"theme\":{\"colors\":{\"accent\":\"#1E88E5\",\"background\":\"#FFFFFF\","
            + "\"error\":\"#D32F2F\",\"text\":\"#212121\",\"title\":\"#000000\"}},\"pages\":["
            + "{\"name\":\"feedback\",\"type\":\"form\",\"title\":\"Tell us\",\"buttonText\":\"Next\",\"fields\":["
            + "{\"type\":\"rating\",\"name\":\"score\",\"title\":\"Your rating\",\"required\":true},"
            + "{\"type\":\"textarea\",\"name\":\"comment\",\"title\":\"Comments\"}]},"
            + "{\"name\":\"thanks\",\"type\":\"end\",\"title\":\"Thank you!\",\"buttonText\":\"Close\"}]}";

    private LoopbackOnly network;
    private final Handler handler = new Handler();

    @Before
    public void setUp() throws Exception {
        network = LoopbackOnly.install();
        // Each test is a new process to the app: forget the receivers earlier tests' Surveys left.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Removes the network setup installed in setUp, so later tests are not affected.
        network.uninstall();
    }

    @Test
    public void cachedFormShowsInTheMainViewGroupAndItsLastButtonSubmitsAndCompletes() throws Exception {
        MainActivity activity = AppRun.start();
        // commit writes synchronously, so the cached form is in place before showSurvey looks for
        // it.
        activity.getSharedPreferences("lorrovia_forms", Context.MODE_PRIVATE).edit().putString("form-1", FORM).commit();
        FragmentManager fragments = activity.getSupportFragmentManager();

        AppRun.delegate(SurveyDelegate.class).showSurvey("app-1", "form-1", handler);
        // The fetch is refused, yet the fragment still appears, so the cached copy is what is
        // shown.
        AppRun.idleUntil(() -> fragments.findFragmentByTag("Survey") != null);

        assertTrue(network.refused.contains("https://api.lorrovia.com/live/mobile/app/forms/form-1"));
        View form = fragments.findFragmentByTag("Survey").getView();
        assertSame(activity.findViewById(R.id.mainViewGroup), form.getParent());
        Button next = all(form, Button.class).get(0);
        assertEquals("Next", next.getText().toString());
        // Colours read back as ARGB, so the form's #1E88E5 appears with full alpha as 0xFF1E88E5.
        assertEquals(0xFF1E88E5, ((ColorDrawable) next.getBackground()).getColor());
        assertEquals(0xFF000000, showing(form, "Tell us").getCurrentTextColor());

        // The rating is required: the page stays and its label turns to the error colour.
        next.performClick();
        // A required field's title is shown with " *" after it.
        assertEquals(0xFFD32F2F, showing(form, "Your rating *").getCurrentTextColor());
        assertEquals(0xFF212121, showing(form, "Comments").getCurrentTextColor());

        all(form, RatingBar.class).get(0).setRating(4);
        all(form, EditText.class).get(0).setText("Nice colours");
        next.performClick();
        showing(form, "Thank you!");
        // The same Button object now reads Close, so the pages share one button.
        assertEquals("Close", next.getText().toString());
        next.performClick();
        AppRun.idle();

        assertEquals(1, handler.completed);
        assertNull(fragments.findFragmentByTag("Survey"));
        Map<String, ?> queued = activity.getSharedPreferences("lorrovia_feedback_queue", Context.MODE_PRIVATE).getAll();
        assertEquals(1, queued.size());
        JSONObject payload = new JSONObject((String) queued.values().iterator().next());
        assertEquals("form-1", payload.getString("formId"));
        // The rating is stored as the string "4", and the fields appear in form order in the JSON.
        assertEquals("{\"score\":\"4\",\"comment\":\"Nice colours\"}", payload.getJSONObject("data").toString());

        // The send can't reach the fixed host: the feedback stays queued for the next form.
        AppRun.idleUntil(() -> logged("Submit passive form feedback failed"));
        assertTrue(network.refused.contains("https://w.lorrovia.com/incoming"));
        // After the logged failure, the queue still equals the snapshot taken above, so nothing
        // was removed.
        assertEquals(queued, activity.getSharedPreferences("lorrovia_feedback_queue", Context.MODE_PRIVATE).getAll());
    }

    @Test
    public void formNeitherFetchedNorCachedAnswersLoadFailure() {
        MainActivity activity = AppRun.start();

        AppRun.delegate(SurveyDelegate.class).showSurvey("app-1", "form-2", handler);
        // Waits for the failure callback rather than for a fragment, since no fragment is ever
        // added.
        AppRun.idleUntil(() -> handler.failed > 0);

        assertEquals(1, handler.failed);
        assertEquals(0, handler.completed);
        assertTrue(network.refused.contains("https://api.lorrovia.com/live/mobile/app/forms/form-2"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Survey"));
    }

    private static boolean logged(String start) {
        // Scans the log entries under the tag the survey code writes to, looking for a message
        // that begins with start.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lorrovia")) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    private static class Handler extends SurveyHandler {
        int completed;
        int failed;

        @Override
        public void surveyComplete() {
            completed++;
        }

        @Override
        public void surveyLoadFailure() {
            failed++;
        }
    }
}
