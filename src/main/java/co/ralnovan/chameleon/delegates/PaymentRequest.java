/*
 * Bridges a payment flow, exposed through the generated PaymentRequestDelegate, to the Adyen
 * checkout SDK on Android. start() stores the order and server settings and starts an Adyen
 * request. The SDK then calls back through two listeners, which fetch setup data from the merchant
 * server, send the method list to the handler, open redirects in a Custom Tab, and build card,
 * iDEAL, Bancontact or PayPal details. Callbacks from the SDK are kept in fields so that later
 * calls such as onPaymentMethodSelected and handleRedirect can complete them. A processed payment
 * is checked against the server's verify endpoint before the handler gets a boolean result.
 */
package co.ralnovan.chameleon.delegates;

import adyen.com.adyencse.encrypter.exception.EncrypterException;
import adyen.com.adyencse.pojo.Card;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.DjinniCardDetails;
import co.ralnovan.generated.mediaPainter.DjinniIdealIssuer;
import co.ralnovan.generated.mediaPainter.DjinniPaymentMethod;
import co.ralnovan.generated.mediaPainter.PaymentRequestDelegate;
import co.ralnovan.generated.mediaPainter.PaymentRequestHandler;
import co.ralnovan.generated.mediaPainter.PaymentRequestInterface;

import com.adyen.core.interfaces.HttpResponseCallback;
import com.adyen.core.interfaces.PaymentDataCallback;
import com.adyen.core.interfaces.PaymentDetailsCallback;
import com.adyen.core.interfaces.PaymentMethodCallback;
import com.adyen.core.interfaces.PaymentRequestDetailsListener;
import com.adyen.core.interfaces.PaymentRequestListener;
import com.adyen.core.interfaces.UriCallback;
import com.adyen.core.models.Payment;
import com.adyen.core.models.PaymentMethod;
import com.adyen.core.models.PaymentRequestResult;
import com.adyen.core.models.paymentdetails.CreditCardPaymentDetails;
import com.adyen.core.models.paymentdetails.IdealPaymentDetails;
import com.adyen.core.models.paymentdetails.InputDetail;
import com.adyen.core.models.paymentdetails.InputDetailsUtil;
import com.adyen.core.models.paymentdetails.PaymentDetails;
import com.adyen.core.utils.AsyncHttpClient;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with PaymentRequestInterface when constructed; terminate() cancels any live
 * Adyen request and releases that registration.
 */
public class PaymentRequest extends PaymentRequestDelegate {
    private static final String TAG = PaymentRequest.class.getSimpleName();
    /**
     * Both suffixes are appended directly to merchantServerURL, so the base URL must already end
     * in its own separator for the paths to join.
     */
    private static final String SETUP = "setup";
    private static final String VERIFY = "verify";

    // Weak reference to the Android context to avoid memory leaks
    WeakReference<MainActivity> context;
    Handler mainHandler;

    // Payment method data
    private String merchantServerURL;
    private String apiSecretKey;
    String orderID;
    String orderToken;
    /**
     * Replaced wholesale on each selection callback; the idx carried in a DjinniPaymentMethod is a
     * position in availablePaymentMethods, so this order must match the list sent to the handler.
     */
    private final List<PaymentMethod> availablePaymentMethods = new CopyOnWriteArrayList<>();
    private final List<PaymentMethod> recurringPaymentMethods = new CopyOnWriteArrayList<>();
    /**
     * Holds the issuer items of the iDEAL method seen in the selection callback;
     * onIdealIssuerSelected indexes into it with an issuer's idx.
     */
    private List<InputDetail.Item> availableIssuers;

    // Adyen PaymentRequest instance
    private com.adyen.core.PaymentRequest paymentRequest;

    // Payment listeners
    private final PaymentRequestListener paymentRequestListener;
    /**
     * While true, a failed or cancelled result is only logged and not passed to the handler;
     * start() sets it only around cancelling the previous request.
     */
    private boolean muteFailures = false;
    // Adyen Callbacks
    private UriCallback uriCallback;
    private PaymentMethodCallback paymentMethodCallback;
    private PaymentDetailsCallback paymentDetailsCallback;

    /**
     * Method chosen in onPaymentMethodSelected; onPaymentDetailsRequired reads its card details or
     * issuer selection from here, so a selection must come before details are requested.
     */
    private DjinniPaymentMethod djinniPaymentMethod;

    // Djinni handler for passing the results back
    PaymentRequestHandler paymentRequestHandler;

    /**
     * Keeps only a weak reference to the activity, builds the result listener, and registers with
     * the generated interface as the last step.
     */
    public PaymentRequest(IMediaPainterActivity ctx) {
        this.context = new WeakReference<>(ctx.getActivity());
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Handles the two callbacks that bracket a request: getting setup data from the merchant
        // server and receiving the final result.
        paymentRequestListener = new PaymentRequestListener() {
            @Override
            public void onPaymentDataRequested(@NonNull final com.adyen.core.PaymentRequest paymentRequest, @NonNull String paymentData, @NonNull final PaymentDataCallback paymentDataCallback) {
                Log.d(TAG, "paymentRequestListener.onPaymentDataRequested");

                // The setup endpoint receives the SDK's paymentData together with the order fields
                // built in getSetupDataString.
                final String url = merchantServerURL + SETUP;

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=UTF-8");
                // merchantServerURL and apiSecretKey are set in start(), so this callback depends
                // on start() having run first.
                headers.put("x-api-key", apiSecretKey);

                AsyncHttpClient.post(url, headers, getSetupDataString(paymentData), new HttpResponseCallback() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // The raw response bytes go back to the SDK unparsed.
                        paymentDataCallback.completionWithPaymentData(bytes);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.e(TAG, "HTTP Response problem: " + throwable);
                        // A failed setup call cancels the Adyen request instead of reporting to
                        // the handler directly.
                        paymentRequest.cancel();
                    }
                });
            }

            @Override
            public void onPaymentResult(@NonNull com.adyen.core.PaymentRequest paymentRequest, @NonNull PaymentRequestResult paymentRequestResult) {
                Log.d(TAG, "paymentRequestListener.onPaymentResult");

                String resultString;

                // A processed payment is not reported to the handler here; verifyPayment does that
                // once the server answers, and resultString is only logged.
                if (paymentRequestResult.isProcessed()) {
                    // Payment was processed.
                    // Verify it and let Djinni know about the result.
                    resultString = paymentRequestResult.getPayment().getPaymentStatus() == null ? "" : paymentRequestResult.getPayment().getPaymentStatus().toString();
                    verifyPayment(paymentRequestResult.getPayment());
                } else {
                    // Payment has failed or was canceled.
                    if (muteFailures) {
                        // A muted failure, caused by start() cancelling its previous request, is
                        // only logged.
                        resultString = paymentRequestResult.getError().toString();
                    } else {
                        resultString = paymentRequestResult.getError().toString();
                        // Let Djinni know about the result
                        paymentRequestHandler.handlePaymentResult(false);
                    }
                }

                Log.d(TAG, "resultString: " + resultString);
            }
        };

        // Registered after the listener is assigned; the field initialiser for the details
        // listener has already run by this point.
        PaymentRequestInterface.Register(this);
    }

    // Points the delegate at the current activity
    public void updateActivity(IMediaPainterActivity ctx) {
        // Only the weak reference is replaced, so later redirects and new requests use the new
        // activity, while a request already created in start() was given the previous one.
        this.context = new WeakReference<>(ctx.getActivity());
    }

    /**
     * Handles the callbacks that need input from outside the SDK: choosing a method, following
     * browser redirects and supplying payment details.
     */
    private PaymentRequestDetailsListener paymentRequestDetailsListener = new PaymentRequestDetailsListener() {
        @Override
        public void onPaymentMethodSelectionRequired(@NonNull com.adyen.core.PaymentRequest paymentRequest, List<PaymentMethod> recurringPaymentMethods, @NonNull List<PaymentMethod> collection, @NonNull PaymentMethodCallback callback) {
            Log.d(TAG, "paymentRequestDetailsListener.onPaymentMethodSelectionRequired");

            // Stored for onPaymentMethodSelected, which completes it once the handler reports a
            // choice.
            paymentMethodCallback = callback;

            PaymentRequest.this.recurringPaymentMethods.clear();
            PaymentRequest.this.recurringPaymentMethods.addAll(recurringPaymentMethods);

            availablePaymentMethods.clear();
            availablePaymentMethods.addAll(collection);

            // Each entry's idx is its position in availablePaymentMethods, which
            // onPaymentMethodSelected uses to pick the Adyen method back out.
            final ArrayList<DjinniPaymentMethod> availablePaymentMethodsDjinni = new ArrayList<>();

            // Empty card details shared by all listed payment methods
            DjinniCardDetails dummyCard = new DjinniCardDetails("", "", "", "", "");

            for (short idxPayment = 0; idxPayment < availablePaymentMethods.size(); idxPayment++) {
                Log.d(TAG, "availablePaymentMethods: " + idxPayment + " " + availablePaymentMethods.get(idxPayment).getName());

                final PaymentMethod currentPaymentMethod = availablePaymentMethods.get(idxPayment);
                ArrayList<DjinniIdealIssuer> idealIssuers = new ArrayList<>();

                // Only iDEAL methods carry issuers; every other type gets an empty issuer list and
                // the same empty card details.
                if (availablePaymentMethods.get(idxPayment).getType().equals("ideal")) {
                    final Collection<InputDetail> inputDetails = availablePaymentMethods.get(idxPayment).getInputDetails();
                    // Replaces availableIssuers each time, so after the loop it holds the issuers
                    // of the last iDEAL method in the list.
                    availableIssuers = InputDetailsUtil.getInputDetail(inputDetails, "idealIssuer").getItems();

                    for (short idxIssuers = 0; idxIssuers < availableIssuers.size(); idxIssuers++) {
                        final InputDetail.Item item = availableIssuers.get(idxIssuers);
                        Log.d(TAG, "IDEAL issuers: " + idxIssuers + " " + item.getName());
                        // idx as short
                        DjinniIdealIssuer djinniIdealIssuer = new DjinniIdealIssuer(idxIssuers, item.getId(), item.getName(), item.getImageUrl(), false);
                        idealIssuers.add(djinniIdealIssuer);
                    }
                    DjinniPaymentMethod djinniPaymentMethod = new DjinniPaymentMethod(idxPayment, currentPaymentMethod.getName(), currentPaymentMethod.getType(), idealIssuers, dummyCard);
                    availablePaymentMethodsDjinni.add(djinniPaymentMethod);

                } else {

                    DjinniPaymentMethod djinniPaymentMethod = new DjinniPaymentMethod(idxPayment, currentPaymentMethod.getName(), currentPaymentMethod.getType(), idealIssuers, dummyCard);
                    availablePaymentMethodsDjinni.add(djinniPaymentMethod);
                }
            }

            for (short idxPayment = 0; idxPayment < PaymentRequest.this.recurringPaymentMethods.size(); idxPayment++) {
                Log.d(TAG, "recurringPaymentMethods: " + idxPayment + " " + PaymentRequest.this.recurringPaymentMethods.get(idxPayment).getName());
            }

            // The flow then waits until onPaymentMethodSelected answers the stored callback.
            paymentRequestHandler.retrievePaymentMethod(availablePaymentMethodsDjinni);
        }

        @Override
        public void onRedirectRequired(@NonNull com.adyen.core.PaymentRequest paymentRequest, String redirectURL, @NonNull final UriCallback callback) {
            Log.d(TAG, "paymentRequestDetailsListener.onRedirectRequired " + redirectURL);
            // Kept for handleRedirect, which hands the return URI back to the SDK.
            uriCallback = callback;

            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            // Opens the redirect URL in a Custom Tab on the current activity.
            customTabsIntent.launchUrl(context.get(), Uri.parse(redirectURL));
        }

        @Override
        public void onPaymentDetailsRequired(@NonNull com.adyen.core.PaymentRequest paymentRequest, @NonNull Collection<InputDetail> inputDetails, @NonNull PaymentDetailsCallback paymentDetailsCallback) {
            Log.d(TAG, "paymentRequestDetailsListener.onPaymentDetailsRequired");
            Log.d(TAG, "djinniPaymentMethod " + djinniPaymentMethod);

            // Stored so that the card and iDEAL helpers can complete it.
            PaymentRequest.this.paymentDetailsCallback = paymentDetailsCallback;

            String typePayment;

            // The branch follows the type of the method the SDK holds, but the card details and
            // issuer choice come from the djinniPaymentMethod stored by onPaymentMethodSelected.
            typePayment = paymentRequest.getPaymentMethod().getType();

            if ("card".equals(typePayment)) {
                Log.d(TAG, "Processing card payment");

                final DjinniCardDetails djinniCardDetails = djinniPaymentMethod.getCardDetails();
                onCardDetailsEntered(djinniCardDetails, inputDetails);
            } else if ("ideal".equals(typePayment)) {
                Log.d(TAG, "Processing ideal payment");

                // Check which bank is selected
                final ArrayList<DjinniIdealIssuer> idealIssuers = djinniPaymentMethod.getIdealIssuers();
                Log.d(TAG, "got issuers " + idealIssuers.size());
                // -1 means no selection; if several issuers are flagged, the first one found wins.
                short idxIssuer = -1;
                for (short x = 0; x < idealIssuers.size(); x++) {
                    if (idealIssuers.get(x).getSelected()) {
                        idxIssuer = idealIssuers.get(x).getIdx();
                        break;
                    }
                }
                Log.d(TAG, "Selected issuer number " + idxIssuer);

                if (idxIssuer == -1) {
                    Log.e(TAG, "No issuer has been selected");
                    // Returns without completing the stored details callback and without
                    // cancelling the request.
                    return;
                }

                // The selected issuer's idx, not its loop position, is what indexes
                // availableIssuers.
                onIdealIssuerSelected(idxIssuer, inputDetails);
            } else if ("bcmc".equals(typePayment)) {
                Log.d(TAG, "Processing bancontact payment");

                // Bancontact goes through the card flow
                final DjinniCardDetails djinniCardDetails = djinniPaymentMethod.getCardDetails();
                onCardDetailsEntered(djinniCardDetails, inputDetails);
            } else if ("paypal".equals(typePayment)) {
                Log.d(TAG, "Processing paypal payment");
                // PayPal needs no extra input, so its details are sent back as the SDK supplied
                // them.
                PaymentRequest.this.paymentDetailsCallback.completionWithPaymentDetails(new PaymentDetails(inputDetails));
            } else {
                Log.w(TAG, typePayment + " has not been implemented.");
                // Any other payment type cancels the request.
                paymentRequest.cancel();
            }
        }
    };

    /**
     * Cancels any live request, then drops this delegate's registration with the generated
     * interface.
     */
    public void terminate() {
        if (paymentRequest != null) {
            paymentRequest.cancel();
        }


        PaymentRequestInterface.Release();
    }

    // Chameleon PaymentRequest Delegate
    @Override
    public boolean start(String orderID, String orderToken, String merchantServerURL, String apiSecretKey, PaymentRequestHandler paymentRequestHandler) {

        // Always returns true; failures reach the handler later through the result listener or
        // verifyPayment.
        Log.d(TAG, "start");

        // Save Djinni's handler for passing the results back
        this.paymentRequestHandler = paymentRequestHandler;
        this.merchantServerURL = merchantServerURL;
        this.apiSecretKey = apiSecretKey;
        this.orderID = orderID;
        this.orderToken = orderToken;

        // The previous request is cancelled before it is replaced, with muteFailures set only for
        // the duration of the cancel call, so a result delivered during that call is not reported.
        if (paymentRequest != null) {
            Log.d(TAG, "Cancelling previous Adyen paymentRequest");
            muteFailures = true;
            paymentRequest.cancel();
            muteFailures = false;
        }

        Log.d(TAG, "Creating new Adyen paymentRequest");

        // Takes the activity from the weak reference at this moment; the same listener instances
        // serve every request.
        paymentRequest = new com.adyen.core.PaymentRequest(context.get(), paymentRequestListener, paymentRequestDetailsListener);
        paymentRequest.start();

        return true;
    }

    // Chameleon PaymentRequest Delegate
    public void handleRedirect(Uri returnUri) {
        // Does nothing until onRedirectRequired has stored a callback, and the callback stays
        // stored for any later call.
        Log.d(TAG, "handleRedirect");

        if (uriCallback != null) {
            Log.d(TAG, "Notifying paymentRequest about return URI");
            uriCallback.completionWithUri(returnUri);
        }
    }

    // Chameleon PaymentRequest Delegate
    @Override
    public boolean onPaymentMethodSelected(final DjinniPaymentMethod djinniPaymentMethod) {
        Log.d(TAG, "onPaymentMethodSelected");


        // Stored before the SDK callback is completed, because onPaymentDetailsRequired reads this
        // field.
        PaymentRequest.this.djinniPaymentMethod = djinniPaymentMethod;
        Log.d(TAG, "djinniPaymentMethod " + djinniPaymentMethod);

        // Now send selected Adyen Payment Method back as well

        if (paymentMethodCallback != null) {
            // getIdx() is the position assigned in onPaymentMethodSelectionRequired; for example,
            // idx 2 picks the third entry of availablePaymentMethods.
            paymentMethodCallback.completionWithPaymentMethod(availablePaymentMethods.get(djinniPaymentMethod.getIdx()));
        }

        return true;
    }

    /**
     * id is an issuer's idx and is used directly as a position in availableIssuers.
     */
    private void onIdealIssuerSelected(short id, @NonNull Collection<InputDetail> inputDetails) {
        Log.d(TAG, "onIdealIssuerSelected");

        final InputDetail.Item selectedIssuer = availableIssuers.get(id);
        final IdealPaymentDetails paymentDetails = new IdealPaymentDetails(inputDetails);
        paymentDetails.fillIssuer(selectedIssuer);

        // Without a stored callback, nothing is sent.
        if (paymentDetailsCallback != null) {
            paymentDetailsCallback.completionWithPaymentDetails(paymentDetails);
        }
    }

    /**
     * Copies the card fields onto an Adyen Card, encrypts it into a token with the request's
     * public key, and completes the stored details callback; card and Bancontact payments both use
     * it.
     */
    private void onCardDetailsEntered(DjinniCardDetails djinniCard, @NonNull Collection<InputDetail> inputDetails) {
        Log.d(TAG, "onCardDetailsEntered");

        // Create Adyen card
        final Card card = new Card();
        card.setNumber(djinniCard.getNumber());
        card.setCardHolderName(djinniCard.getName());
        card.setCvc(djinniCard.getCvc());
        card.setExpiryMonth(djinniCard.getExpiryMonth());
        card.setExpiryYear(djinniCard.getExpiryYear());
        card.setGenerationTime(new Date());

        CreditCardPaymentDetails cardDetails = new CreditCardPaymentDetails(inputDetails);

        try {
            // The card is encrypted with this request's public key. On EncrypterException the
            // request is cancelled, so the handler hears that the payment failed.
            String jsonCard = card.serialize(paymentRequest.getPublicKey());
            cardDetails.fillCardToken(jsonCard);
            paymentDetailsCallback.completionWithPaymentDetails(cardDetails);
        } catch (EncrypterException ex) {
            ex.printStackTrace();
            Log.e(TAG, ex.toString());
            paymentRequest.cancel();
        }
    }

    /**
     * Builds the setup request body; on a JSONException it logs the error and returns the fields
     * added before the failure.
     */
    private String getSetupDataString(String paymentData) {
        Log.d(TAG, "getSetupDataString");

        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("token", paymentData);
            // Sent as the return URL for redirect-based methods.
            requestBody.put("return_url", "visualiser://payment");
            requestBody.put("spree_token", orderToken);
            requestBody.put("order_number", orderID);
            requestBody.put("channel", "Android");
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            Log.e("Unexpected error", "Setup failed");
        }

        // The body carries tokens, so only its presence is logged
        Log.d(TAG, "SetupDataString is built");

        return requestBody.toString();
    }

    /**
     * Posts the payment's payload to the verify endpoint, with the order token and number as
     * headers, and reports a boolean to the handler once the endpoint answers.
     */
    private void verifyPayment(final Payment payment) {
        Log.d(TAG, "verifyPayment");

        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("payload", payment.getPayload());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            Log.e(TAG, "Failed to setup /verify JSON request");
            // Returning here sends nothing to the handler.
            return;
        }

        String verifyDataString = requestBody.toString();

        final String url = merchantServerURL + VERIFY;

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=UTF-8");
        headers.put("x-api-key", apiSecretKey);
        headers.put("x-spree-token", orderToken);
        headers.put("x-order-number", orderID);

        AsyncHttpClient.post(url, headers, verifyDataString, new HttpResponseCallback() {
            // Default message, replaced only when the statuses match.
            String resultString = "Failed to verify payment.";

            @Override
            public void onSuccess(byte[] bytes) {
                boolean verified = false;
                try {
                    // If the authResponse equals the passed payment status,
                    // the payment is verified.
                    JSONObject json = new JSONObject(new String(bytes, Charset.forName("UTF-8")));
                    String authResponse = json.getString("authResponse");
                    // Case-insensitive, so a server value "Authorised" matches the AUTHORISED
                    // status. A payment without a status is never verified.
                    if (payment.getPaymentStatus() != null && authResponse.equalsIgnoreCase(payment.getPaymentStatus().toString())) {
                        resultString = "Payment is " + payment.getPaymentStatus().toString().toLowerCase(Locale.getDefault()) + " and verified.";
                        verified = true;
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse /verify JSON response.");
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
                // The handler gets true only when the server's authResponse matched and the status
                // is AUTHORISED; a matched status other than AUTHORISED still gives false.
                Log.d(TAG, resultString);
                // Let Djinni & Visualiser know about the result
                paymentRequestHandler.handlePaymentResult(verified && payment.getPaymentStatus() == Payment.PaymentStatus.AUTHORISED);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "Request to /verify endpoint failed.");
                Log.e(TAG, throwable.toString());
                // A failed verify request reports false.
                paymentRequestHandler.handlePaymentResult(false);
            }
        });
    }
}
