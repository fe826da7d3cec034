/**
 * Replacement for Segment Analytics (the served 4.3.1 lacks Analytics.with(Context, String, String)):
 * queues track and identify events and posts them as JSON batches to the given endpoint through OkHttp.
 */
package com.segment.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One client per (endpoint URL, write key). Events wait in the client's queue until 20 have
 * gathered or flush() is called, then go as one batch: a POST of {"batch": [...], "writeKey": key}.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final int FLUSH_QUEUE_SIZE = 20;
    private static final MediaType JSON = MediaType.get("application/json");

    private static final Map<String, Analytics> instances = new HashMap<>();
    private static final OkHttpClient client = new OkHttpClient();

    private final String endpointUrl;
    private final String writeKey;
    private final List<JSONObject> queue = new ArrayList<>();
    private final Traits traits = new Traits();
    private String anonymousId = UUID.randomUUID().toString();
    private String userId;

    private Analytics(String endpointUrl, String writeKey) {
        this.endpointUrl = endpointUrl;
        this.writeKey = writeKey;
    }

    /** Returns the client for this endpoint and write key, creating it on first use. */
    public static synchronized Analytics with(Context context, String endpointUrl, String writeKey) {
        String id = endpointUrl + '\n' + writeKey;
        Analytics analytics = instances.get(id);
        if (analytics == null) {
            analytics = new Analytics(endpointUrl, writeKey);
            instances.put(id, analytics);
        }
        return analytics;
    }

    /** Queues a track event, carrying the user id once identify has set one. */
    public synchronized void track(String event, Properties properties) {
        try {
            JSONObject message = newMessage("track");
            message.put("event", event);
            message.put("properties", new JSONObject(properties));
            if (userId != null) {
                message.put("userId", userId);
            }
            enqueue(message);
        } catch (JSONException e) {
            Log.e(TAG, "track : failed to build event " + event, e);
        }
    }

    /** Sets the user id, merges the traits into the user's traits, and queues an identify event. */
    public synchronized void identify(String userId, Traits traits, Options options) {
        this.userId = userId;
        this.traits.putAll(traits);
        try {
            JSONObject message = newMessage("identify");
            message.put("userId", userId);
            message.put("traits", new JSONObject(this.traits));
            enqueue(message);
        } catch (JSONException e) {
            Log.e(TAG, "identify : failed to build event for " + userId, e);
        }
    }

    /** Forgets the user id and traits and starts a new anonymous id. Queued events stay queued. */
    public synchronized void reset() {
        userId = null;
        traits.clear();
        anonymousId = UUID.randomUUID().toString();
    }

    /** Sends the queued events, if any, as one batch. */
    public synchronized void flush() {
        if (queue.isEmpty()) {
            return;
        }
        final int count = queue.size();
        String body;
        try {
            JSONObject batch = new JSONObject();
            batch.put("batch", new JSONArray(queue));
            batch.put("writeKey", writeKey);
            body = batch.toString();
        } catch (JSONException e) {
            Log.e(TAG, "flush : failed to build batch", e);
            return;
        }
        queue.clear();

        Request request = new Request.Builder()
                .url(endpointUrl)
                .header("Authorization", Credentials.basic(writeKey, ""))
                .post(RequestBody.create(JSON, body.getBytes(StandardCharsets.UTF_8)))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "flush : failed to send " + count + " events to " + endpointUrl, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "flush : " + endpointUrl + " refused " + count + " events: HTTP " + response.code());
                }
                response.close();
            }
        });
    }

    private JSONObject newMessage(String type) throws JSONException {
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("anonymousId", anonymousId);
        message.put("messageId", UUID.randomUUID().toString());
        message.put("timestamp", iso8601.format(new Date()));
        return message;
    }

    private void enqueue(JSONObject message) {
        queue.add(message);
        if (queue.size() >= FLUSH_QUEUE_SIZE) {
            flush();
        }
    }
}
