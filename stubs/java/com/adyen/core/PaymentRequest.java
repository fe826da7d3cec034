// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.adyen.core.interfaces.PaymentRequestDetailsListener;
import com.adyen.core.interfaces.PaymentRequestListener;
import com.adyen.core.models.PaymentMethod;
import com.adyen.core.models.PaymentRequestResult;
import com.adyen.core.models.paymentdetails.InputDetail;
import com.adyen.core.models.paymentdetails.PaymentDetails;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One payment: the merchant server's setup answer, the method choice, its details, an optional
 * redirect, then processing. No payment service is available here, so processing always answers
 * unpaid (see {@link #process}).
 *
 * <p>The setup answer is JSON:
 * <pre>
 * {"publicKey": "&lt;Adyen CSE public key&gt;",
 *  "paymentMethods": [{"name": "iDEAL", "type": "ideal",
 *                      "inputDetails": [{"key": "idealIssuer",
 *                                        "items": [{"id": "1121", "name": "Test Issuer", "imageUrl": "https://..."}]}],
 *                      "redirectUrl": "https://..."}]}
 * </pre>
 * inputDetails, items, imageUrl and redirectUrl may be left out. A method with a redirectUrl asks
 * for that redirect after its details are in, and finishes when the return URI comes back.
 *
 * <p>Listener callbacks run on the main looper: at once when called there, posted otherwise. Once
 * the request has ended (finished or cancelled) it ignores further calls.
 */
public class PaymentRequest {
    private final PaymentRequestListener paymentRequestListener;
    private final PaymentRequestDetailsListener paymentRequestDetailsListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String publicKey;
    /** The redirect URL of each listed method that has one. */
    private final Map<PaymentMethod, String> redirectUrls = new HashMap<>();
    private PaymentMethod paymentMethod;
    private PaymentDetails paymentDetails;
    private volatile boolean ended;

    public PaymentRequest(Context context, PaymentRequestListener paymentRequestListener, PaymentRequestDetailsListener paymentRequestDetailsListener) {
        this.paymentRequestListener = paymentRequestListener;
        this.paymentRequestDetailsListener = paymentRequestDetailsListener;
    }

    /** Asks the listener for the setup answer, giving it a fresh paymentData token to send along. */
    public void start() {
        final String paymentData = UUID.randomUUID().toString();
        deliverStep(() -> paymentRequestListener.onPaymentDataRequested(this, paymentData, this::onPaymentData));
    }

    /** Ends a running request with an unprocessed "Cancelled" result. */
    public void cancel() {
        end(new PaymentRequestResult(new Exception("Cancelled")));
    }

    /** The selected payment method, or null before one is selected. */
    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /** The setup answer's public key, for the card encryption. */
    public String getPublicKey() {
        return publicKey;
    }

    private void onPaymentData(byte[] setupAnswer) {
        if (ended) {
            return;
        }
        final List<PaymentMethod> paymentMethods;
        try {
            paymentMethods = parseSetupAnswer(setupAnswer);
        } catch (JSONException e) {
            end(new PaymentRequestResult(new Exception("Invalid payment setup answer: " + e.getMessage(), e)));
            return;
        }
        deliverStep(() -> paymentRequestDetailsListener.onPaymentMethodSelectionRequired(this, new ArrayList<>(), paymentMethods, this::onPaymentMethod));
    }

    private void onPaymentMethod(final PaymentMethod method) {
        if (ended) {
            return;
        }
        paymentMethod = method;
        deliverStep(() -> paymentRequestDetailsListener.onPaymentDetailsRequired(this, method.getInputDetails(), this::onPaymentDetails));
    }

    private void onPaymentDetails(PaymentDetails details) {
        if (ended) {
            return;
        }
        paymentDetails = details;
        final String redirectUrl = redirectUrls.get(paymentMethod);
        if (redirectUrl != null) {
            deliverStep(() -> paymentRequestDetailsListener.onRedirectRequired(this, redirectUrl, this::onReturnUri));
        } else {
            end(process(paymentMethod, paymentDetails, null));
        }
    }

    private void onReturnUri(Uri returnUri) {
        if (ended) {
            return;
        }
        end(process(paymentMethod, paymentDetails, returnUri));
    }

    /**
     * The processing step. No payment service is available in this build, so the answer is always
     * unpaid. returnUri is null for a method without redirect.
     */
    private PaymentRequestResult process(PaymentMethod method, PaymentDetails details, Uri returnUri) {
        return new PaymentRequestResult(new Exception("No payment service is available"));
    }

    /** Reads the setup answer (format in the class comment): keeps its key and redirect URLs, returns its methods. */
    private List<PaymentMethod> parseSetupAnswer(byte[] setupAnswer) throws JSONException {
        JSONObject setup = new JSONObject(new String(setupAnswer, StandardCharsets.UTF_8));
        String key = setup.getString("publicKey");
        JSONArray methodsJson = setup.getJSONArray("paymentMethods");
        List<PaymentMethod> methods = new ArrayList<>();
        Map<PaymentMethod, String> urls = new HashMap<>();
        for (int i = 0; i < methodsJson.length(); i++) {
            JSONObject methodJson = methodsJson.getJSONObject(i);
            PaymentMethod method = new PaymentMethod(methodJson.getString("name"), methodJson.getString("type"), parseInputDetails(methodJson.optJSONArray("inputDetails")));
            methods.add(method);
            if (!methodJson.isNull("redirectUrl")) {
                urls.put(method, methodJson.getString("redirectUrl"));
            }
        }
        publicKey = key;
        redirectUrls.putAll(urls);
        return methods;
    }

    private static List<InputDetail> parseInputDetails(JSONArray detailsJson) throws JSONException {
        List<InputDetail> details = new ArrayList<>();
        for (int i = 0; detailsJson != null && i < detailsJson.length(); i++) {
            JSONObject detailJson = detailsJson.getJSONObject(i);
            JSONArray itemsJson = detailJson.optJSONArray("items");
            List<InputDetail.Item> items = new ArrayList<>();
            for (int j = 0; itemsJson != null && j < itemsJson.length(); j++) {
                JSONObject itemJson = itemsJson.getJSONObject(j);
                items.add(new InputDetail.Item(itemJson.getString("id"), itemJson.getString("name"), itemJson.optString("imageUrl", "")));
            }
            details.add(new InputDetail(detailJson.getString("key"), items));
        }
        return details;
    }

    /** Ends the request with this result, once. */
    private void end(final PaymentRequestResult result) {
        synchronized (this) {
            if (ended) {
                return;
            }
            ended = true;
        }
        deliver(() -> paymentRequestListener.onPaymentResult(this, result));
    }

    /** Delivers a step callback unless the request has ended by the time it runs. */
    private void deliverStep(final Runnable step) {
        deliver(() -> {
            if (!ended) {
                step.run();
            }
        });
    }

    private void deliver(Runnable callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.run();
        } else {
            mainHandler.post(callback);
        }
    }
}
