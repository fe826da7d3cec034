/*
 * Checks the requests that the RequestBuilder singleton builds: the identity headers on every
 * request, the extra JSON headers on requests with a body, the URL and method of each request, and
 * the retry policy.
 */
package com.lorrovia.sdk.ubform.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lorrovia.sdk.ubform.Lorrovia;
import com.lorrovia.sdk.ubform.net.custom.LorroviaJsonResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestBuilderTest {
    private static final RequestBuilder BUILDER = RequestBuilder.INSTANCE;
    private final Response.Listener<LorroviaJsonResponse> listener = response -> { };
    private final Response.ErrorListener errors = error -> { };

    @Test
    public void everyRequestCarriesTheAppsIdentityAndBodiesAddTheirJsonHeaders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Initialising with "app-9" supplies the app-id header. The other expected values are what
        // this Robolectric app and device report.
        Lorrovia.initialize(context, "app-9");
        Map<String, String> expected = new HashMap<>();
        expected.put("app-version", "");
        expected.put("app-name", "Visualiser");
        expected.put("sdk-version", "4.0.0");
        expected.put("os", "android");
        expected.put("sdk-build", "2");
        expected.put("app-id", "app-9");
        expected.put("device-model", Build.MANUFACTURER + " " + Build.MODEL);
        expected.put("os-version", Build.VERSION.RELEASE);
        expected.put("app-bundle", "com.lorrovia.sdk.ubform");

        // A GET carries only the identity headers, without Content-Type or Accept.
        assertEquals(expected, BUILDER.requestGetCampaignForm("c1", listener, errors).getHeaders());

        JSONObject body = new JSONObject().put("rating", 4);
        Request<?> post = BUILDER.requestPostCampaignSubmission("c1", body, listener, errors);
        // Requests with a JSON body add these two headers to the identity set.
        expected.put("Content-Type", "application/json; charset=utf-8");
        expected.put("Accept", "application/json");
        assertEquals(expected, post.getHeaders());
        // The body is the JSONObject serialised as UTF-8.
        assertEquals("{\"rating\":4}", new String(post.getBody(), StandardCharsets.UTF_8));
        // The PATCH that counts views gets the same headers as the POST.
        assertEquals(expected, BUILDER.requestIncrementCampaignViews("c1", body, listener, errors).getHeaders());
        // One attempt of 10 s for each request.
        assertEquals(10000, post.getRetryPolicy().getCurrentTimeout());
        assertEquals(0, post.getRetryPolicy().getCurrentRetryCount());
    }

    @Test
    public void urlsAndMethods() {
        // Reads go to the usbla host while writes go to api.lorrovia.com.
        assertRequest(Request.Method.GET, "https://sdk.out.usbla.net/forms/c1",
                BUILDER.requestGetCampaignForm("c1", listener, errors));
        assertRequest(Request.Method.GET, "https://sdk.out.usbla.net/campaigns?app_id=app-9",
                BUILDER.requestGetCampaigns("app-9", response -> { }, errors));
        // Each id becomes its own ids[] parameter, in list order.
        assertRequest(Request.Method.GET, "https://sdk.out.usbla.net/targeting-options?ids[]=a&ids[]=b",
                BUILDER.requestGetAllTargetingOptions(new ArrayList<>(Arrays.asList("a", "b")), response -> { }, errors));
        // An empty id list leaves out the query string entirely.
        assertRequest(Request.Method.GET, "https://sdk.out.usbla.net/targeting-options",
                BUILDER.requestGetAllTargetingOptions(new ArrayList<>(), response -> { }, errors));
        assertRequest(Request.Method.POST, "https://api.lorrovia.com/v2/sdk/campaigns/c1/feedback",
                BUILDER.requestPostCampaignSubmission("c1", new JSONObject(), listener, errors));
        assertRequest(Request.Method.PATCH, "https://api.lorrovia.com/v2/sdk/campaigns/c1/feedback/f1",
                BUILDER.requestPatchCampaignSubmission("f1", "c1", new JSONObject(), listener, errors));
        assertRequest(Request.Method.PATCH, "https://api.lorrovia.com/v2/sdk/campaigns/c1/views",
                BUILDER.requestIncrementCampaignViews("c1", new JSONObject(), listener, errors));
    }

    private static void assertRequest(int method, String url, Request<?> request) {
        assertEquals(url, request.getUrl());
        // The URL is passed as the assertion message so that a method mismatch names the request
        // that failed.
        assertEquals(url, method, request.getMethod());
    }
}
