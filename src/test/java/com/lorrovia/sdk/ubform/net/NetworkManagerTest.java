/*
 * Tests NetworkManager's form loading and feedback submission against a Volley queue whose network
 * answers from the answers map. setUp swaps that queue into the manager's private requestQueue
 * field by reflection, and queued records every request in the order it is added. fetch and submit
 * each start one call and wait through AppRun.idleUntil until a callback has reported. The first
 * test covers a fetched form being stored in the "lorrovia_forms" preferences and reused when the
 * network fails. The second covers a screenshot being sent after the feedback as numbered chunks.
 */
package com.lorrovia.sdk.ubform.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.ralnovan.chameleon.AppRun;

import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.lorrovia.sdk.ubform.LorroviaInternalInterface;
import com.lorrovia.sdk.ubform.UBFeedbackForm;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's hosts can't be reached here, so the manager's Volley queue is given a network that
 * answers from {@link #answers} (URL to body; any other URL has no connection).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private static final String FORMS = "https://api.lorrovia.com/live/mobile/app/forms/";
    private static final String INCOMING = "https://w.lorrovia.com/incoming";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, String> answers = new HashMap<>();
    private final List<Request<?>> queued = new CopyOnWriteArrayList<>();
    private final List<String> outcomes = new ArrayList<>();
    private final NetworkManager manager = new NetworkManager();
    private RequestQueue queue;

    @Before
    public void setUp() throws Exception {
        // NoCache sends every request to the network lambda below, so a URL missing from answers
        // always ends in a NoConnectionError, never in a cached reply.
        queue = new RequestQueue(new NoCache(), request -> {
            String body = answers.get(request.getUrl());
            if (body == null) {
                throw new NoConnectionError();
            }
            return new NetworkResponse(body.getBytes(StandardCharsets.UTF_8));
        }, 1, new ExecutorDelivery(new Handler(Looper.getMainLooper()))) {
            @Override
            public <T> Request<T> add(Request<T> request) {
                // Recording before super.add keeps queued in the order the manager added its
                // requests; submit relies on index 0 being the feedback.
                queued.add(request);
                return super.add(request);
            }
        };
        queue.start();
        // The field name must match NetworkManager's own field; renaming that field makes
        // getDeclaredField throw NoSuchFieldException and fails every test here.
        Field requestQueue = NetworkManager.class.getDeclaredField("requestQueue");
        requestQueue.setAccessible(true);
        requestQueue.set(manager, queue);
    }

    @After
    public void tearDown() {
        // Stops the queue's dispatcher threads started in setUp so they do not outlive the test.
        queue.stop();
    }

    @Test
    public void aFetchedFormIsCachedForFailedFetchesAndAnUnreadableCacheFailsTheLoad() throws Exception {
        String form = "{\"pages\":[{\"name\":\"thanks\",\"type\":\"end\",\"buttonText\":\"Close\"}]}";
        answers.put(FORMS + "form-1", form);
        // The first fetch is served by the network and stores the body under the form id.
        fetch("form-1");
        answers.clear();
        // With answers cleared this fetch gets NoConnectionError, yet the expected outcome is the
        // same body, so it must come from the stored copy.
        fetch("form-1");
        // form-3 is never served, and its stored value is truncated JSON, so parsing it fails and
        // the load reports formLoadFail.
        context.getSharedPreferences("lorrovia_forms", Context.MODE_PRIVATE).edit().putString("form-3", "{\"pages\":").commit();
        fetch("form-3");

        assertEquals(List.of("loaded form-1 " + form, "loaded form-1 " + form, "failed"), outcomes);
        assertEquals(form, context.getSharedPreferences("lorrovia_forms", Context.MODE_PRIVATE).getString("form-1", null));
        // The first request carries exactly the shared headers built by RequestBuilder.
        assertEquals(RequestBuilder.INSTANCE.getHeaders(), queued.get(0).getHeaders());
    }

    @Test
    public void aScreenshotFollowsTheFeedbackInNumberedChunksEndedByAnEmptyOne() throws Exception {
        answers.put(INCOMING, "{\"id\":\"fb-1\",\"sig\":\"sig-1\"}");
        // 31250 + 31250 + 7500 = 70000 characters, split every 31250 characters into three chunks;
        // an empty fourth chunk closes the series.
        String screenshot = "a".repeat(31250) + "b".repeat(31250) + "c".repeat(7500);

        List<JSONObject> chunks = submit(screenshot);

        assertEquals(4, chunks.size());
        String[] parts = {"a".repeat(31250), "b".repeat(31250), "c".repeat(7500), ""};
        for (int i = 0; i < 4; i++) {
            JSONObject chunk = chunks.get(i);
            assertEquals("fb-1", chunk.getString("id"));
            assertEquals("sig-1", chunk.getString("sig"));
            assertEquals("app_feedback", chunk.getString("type"));
            assertEquals("media.screenshot", chunk.getString("subtype"));
            // v counts 1 to 4, and done is true only on the fourth, empty chunk (i == 3).
            assertEquals(i + 1, chunk.getInt("v"));
            assertEquals(i == 3, chunk.getBoolean("done"));
            assertEquals(parts[i], chunk.getJSONObject("data").getJSONObject("media").getString("screenshot"));
        }

        // Without the answer's signature no chunk goes.
        answers.put(INCOMING, "{\"id\":\"fb-2\"}");
        // The feedback is still answered (submit asserts p1), but with no sig in the answer not a
        // single chunk is queued.
        assertEquals(0, submit(screenshot).size());
    }

    /** Sends feedback with the screenshot; returns the chunk payloads queued after its answer. */
    private List<JSONObject> submit(String screenshot) throws Exception {
        // Clearing first makes index 0 this call's feedback request rather than one left from an
        // earlier submit.
        queued.clear();
        List<String> answered = new ArrayList<>();
        JSONObject data = new JSONObject().put("score", "5");
        manager.submitPassiveForm(new PayloadPassiveForm("p1", "form-1", data, screenshot), context, new NetworkCallbackInterface() {
            @Override
            public void onSuccess(String id, JSONObject response) {
                answered.add(id);
            }

            @Override
            public void onFailure(String id, VolleyError error) {
                answered.add("failed " + id);
            }
        });
        // Returns once onSuccess or onFailure has run. Every chunk must already be queued by then,
        // because queued is read straight after.
        AppRun.idleUntil(() -> !answered.isEmpty());
        assertEquals(List.of("p1"), answered);
        Request<?> feedback = queued.get(0);
        assertEquals(INCOMING, feedback.getUrl());
        // The feedback body holds only formId and data; the screenshot travels only in the chunks.
        assertEquals("{\"formId\":\"form-1\",\"data\":{\"score\":\"5\"}}", new String(feedback.getBody(), StandardCharsets.UTF_8));
        List<JSONObject> chunks = new ArrayList<>();
        for (Request<?> chunk : queued.subList(1, queued.size())) {
            assertEquals(INCOMING, chunk.getUrl());
            chunks.add(new JSONObject(new String(chunk.getBody(), StandardCharsets.UTF_8)));
        }
        return chunks;
    }

    private void fetch(String formId) {
        // Counting outcomes beforehand lets the wait stop at this call's result even when earlier
        // fetches already added theirs.
        int before = outcomes.size();
        manager.getFormFromBackend(formId, context, null, new LorroviaInternalInterface() {
            @Override
            public void formLoadSuccess(JSONObject formJson, String id, UBFeedbackForm delegate) {
                outcomes.add("loaded " + id + " " + formJson);
            }

            @Override
            public void formLoadFail(UBFeedbackForm delegate) {
                outcomes.add("failed");
            }
        });
        AppRun.idleUntil(() -> outcomes.size() > before);
    }
}
