/*
 * Robolectric tests for the payment delegate against a loopback HttpServer acting as the merchant
 * server. setUp starts the server, makes a fresh RSA key pair, answers /api/setup with its public
 * key and the methods list, then starts the app and looks up the delegate. Every exchange's path,
 * headers and body are recorded in arrival order so tests can check what was sent. select and pay
 * call start, wait for the methods list and choose a method, with results arriving through
 * Handler. Under PaidCheckout the checkout step completes with a chosen status, and decrypt opens
 * the card token with the test's private key.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.chameleon.PaymentUrlActivity;
import co.ralnovan.generated.mediaPainter.DjinniCardDetails;
import co.ralnovan.generated.mediaPainter.DjinniIdealIssuer;
import co.ralnovan.generated.mediaPainter.DjinniPaymentMethod;
import co.ralnovan.generated.mediaPainter.PaymentRequestDelegate;
import co.ralnovan.generated.mediaPainter.PaymentRequestHandler;

import com.adyen.core.models.Payment;
import com.adyen.core.models.PaymentMethod;
import com.adyen.core.models.PaymentRequestResult;
import com.adyen.core.models.paymentdetails.PaymentDetails;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jcajce.spec.AEADParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The merchant server runs on loopback; the checkout stand-in answers unpaid, except under
 * {@link PaidCheckout}.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentRequestTest {
    /**
     * Written with single quotes that answer() turns into double quotes. Listing order gives the
     * indices 0 to 4 asserted in the first test. The second iDEAL issuer has no imageUrl and is
     * listed with an empty one.
     */
    private static final String METHODS = "[{'name':'Credit Card','type':'card'},"
            + "{'name':'iDEAL','type':'ideal','redirectUrl':'https://pay.test/ideal','inputDetails':[{'key':'idealIssuer','items':["
            + "{'id':'1121','name':'Test Issuer','imageUrl':'https://pay.test/1121.png'},{'id':'1154','name':'Other Issuer'}]}]},"
            + "{'name':'Bancontact','type':'bcmc','redirectUrl':'https://pay.test/bcmc'},"
            + "{'name':'PayPal','type':'paypal','redirectUrl':'https://pay.test/paypal'},"
            + "{'name':'SEPA','type':'sepadirectdebit','redirectUrl':'https://pay.test/sepa'}]";
    private static final DjinniCardDetails NO_CARD = new DjinniCardDetails("", "", "", "", "");
    /**
     * pay(CARD) checks that these five fields come back out of the encrypted token as number,
     * holder, cvc, expiry month and expiry year.
     */
    private static final DjinniPaymentMethod CARD = new DjinniPaymentMethod((short) 0, "Credit Card", "card",
            new ArrayList<>(), new DjinniCardDetails("4111111111111111", "J. Smith", "737", "03", "2030"));

    /** Answers of the merchant server by path; a path without one answers 500. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * The three lists are indexed by request in arrival order. They are written on the server's
     * thread while the test thread reads them, hence the copy-on-write lists.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private final List<Headers> headers = new CopyOnWriteArrayList<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String merchant;
    private KeyPair key;
    private MainActivity activity;
    private PaymentRequestDelegate payment;

    /** Test only: the checkout processes the payment, with the given status. */
    @Implements(com.adyen.core.PaymentRequest.class)
    public static class PaidCheckout {
        /**
         * The last test changes this between payments and sets it back to AUTHORISED before its
         * final payment.
         */
        static Payment.PaymentStatus status = Payment.PaymentStatus.AUTHORISED;
        static PaymentDetails details;

        @Implementation
        protected PaymentRequestResult process(PaymentMethod method, PaymentDetails details, Uri returnUri) {
            // Kept so tests can read the card token or chosen issuer after processing.
            PaidCheckout.details = details;
            // "payload-1" is what the app must forward to /api/verify, as the last test asserts.
            return new PaymentRequestResult(new Payment(status, "payload-1"));
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            headers.add(exchange.getRequestHeaders());
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = answers.get(exchange.getRequestURI().getPath());
            // A path with no answer gets 500 and no body. Length -1 tells HttpServer no body
            // follows, while an answer gets 200 with its exact byte count.
            byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The merchant base URL passed to start; the app appends setup or verify to it.
        merchant = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        // The public key sent in the setup answer is pipe-separated and ends in the modulus in
        // upper-case hex. decrypt uses the matching private key to open card tokens.
        String publicKey = "10001|" + ((RSAPublicKey) key.getPublic()).getModulus().toString(16).toUpperCase();
        answer("/api/setup", "{'publicKey':'" + publicKey + "','paymentMethods':" + METHODS + "}");

        // The app starts only once the setup answer is in place.
        activity = AppRun.start();
        payment = AppRun.delegate(PaymentRequestDelegate.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void checkoutListsTheServersMethodsRedirectsAndAnswersUnpaid() throws Exception {
        Handler handler = new Handler();
        // start returns true at once; the methods list arrives later through
        // retrievePaymentMethod.
        assertTrue(payment.start("R100", "tok-1", merchant, "key-1", handler));
        AppRun.idleUntil(() -> handler.methods != null);

        assertEquals(Arrays.asList("/api/setup"), paths);
        assertEquals("key-1", headers.get(0).getFirst("x-api-key"));
        JSONObject setup = new JSONObject(bodies.get(0));
        assertTrue(setup.getString("token").length() > 0);
        // start's second and third arguments come back as spree_token and order_number. The four
        // fields are joined to compare in one assert.
        assertEquals("visualiser://payment tok-1 R100 Android", setup.getString("return_url") + " "
                + setup.getString("spree_token") + " " + setup.getString("order_number") + " " + setup.getString("channel"));

        // Methods are listed as index, name, type; iDEAL's issuers as index, id, name, image URL,
        // so the issuer without an image ends in a space.
        List<String> listed = new ArrayList<>();
        for (DjinniPaymentMethod method : handler.methods) {
            listed.add(method.getIdx() + " " + method.getName() + " " + method.getType());
        }
        for (DjinniIdealIssuer issuer : handler.methods.get(1).getIdealIssuers()) {
            listed.add(issuer.getIdx() + " " + issuer.getId() + " " + issuer.getName() + " " + issuer.getImageUrl());
        }
        assertEquals(Arrays.asList("0 Credit Card card", "1 iDEAL ideal", "2 Bancontact bcmc", "3 PayPal paypal",
                "4 SEPA sepadirectdebit", "0 1121 Test Issuer https://pay.test/1121.png", "1 1154 Other Issuer "), listed);

        // iDEAL with an issuer chosen opens its bank's page; the return link finishes it, unpaid.
        payment.onPaymentMethodSelected(ideal(1));
        AppRun.idle();
        assertEquals("https://pay.test/ideal", shadowOf(activity).getNextStartedActivity().getDataString());
        // Opening the redirect reports nothing yet; the result waits for the return link.
        assertTrue(handler.results.isEmpty());
        returnFromRedirect();
        // The checkout here does not process the payment, so the return is reported unpaid.
        assertEquals(Arrays.asList(false), handler.results);
    }

    @Test
    public void eachMethodTypeTakesItsOwnDetailsPath() {
        // Bancontact's card is encrypted, PayPal passes as it is: both go on to their redirect.
        assertEquals("https://pay.test/bcmc", select(new DjinniPaymentMethod((short) 2, "Bancontact", "bcmc",
                new ArrayList<>(), new DjinniCardDetails("6703444444444449", "A. Buyer", "", "03", "2030"))));
        assertEquals("https://pay.test/paypal", select(method(3, "PayPal", "paypal")));

        // iDEAL without a chosen issuer waits; any other type cancels.
        Handler ideal = new Handler();
        // Null means no activity was started; the iDEAL handler also gets no result, so it waits.
        assertNull(select(ideal(-1), ideal));
        assertTrue(ideal.results.isEmpty());
        Handler sepa = new Handler();
        // An unhandled type opens nothing and reports false once.
        assertNull(select(method(4, "SEPA", "sepadirectdebit"), sepa));
        assertEquals(Arrays.asList(false), sepa.results);
    }

    @Test
    public void aSecondStartCancelsTheFirstQuietlyTerminateCancelsAndAFailedSetupCancels() {
        Handler first = new Handler();
        payment.start("R100", "tok-1", merchant, "key-1", first);
        AppRun.idleUntil(() -> first.methods != null);
        Handler second = new Handler();
        payment.start("R101", "tok-2", merchant, "key-1", second);
        AppRun.idleUntil(() -> second.methods != null);
        // The replaced first payment gets no result at all.
        assertTrue(first.results.isEmpty());
        assertTrue(second.results.isEmpty());

        ((PaymentRequest) payment).terminate();
        AppRun.idle();
        assertEquals(Arrays.asList(false), second.results);
        assertNull(AppRun.delegate(PaymentRequestDelegate.class));

        // Without an answer the server replies 500, so setup fails. start still works on the same
        // object after terminate.
        answers.remove("/api/setup");
        Handler failed = new Handler();
        payment.start("R102", "tok-3", merchant, "key-1", failed);
        AppRun.idleUntil(() -> !failed.results.isEmpty());
        assertEquals(Arrays.asList(false), failed.results);
        assertNull(failed.methods);
    }

    @Test
    @Config(shadows = PaidCheckout.class)
    public void aProcessedPaymentIsVerifiedAndReportedPaidOnlyWhenAuthorised() throws Exception {
        answer("/api/verify", "{'authResponse':'Authorised'}");
        // A card needs no redirect: after processing, the app verifies with the server and reports
        // once.
        assertEquals(Arrays.asList(true), pay(CARD));

        assertEquals("/api/verify", paths.get(paths.size() - 1));
        Headers verify = headers.get(headers.size() - 1);
        // The verify call carries the API key, spree token and order number that start was given.
        assertEquals("key-1 tok-1 R100", verify.getFirst("x-api-key") + " " + verify.getFirst("x-spree-token") + " "
                + verify.getFirst("x-order-number"));
        // The body is exactly the payload the checkout returned.
        assertEquals("{\"payload\":\"payload-1\"}", bodies.get(bodies.size() - 1));
        JSONObject card = new JSONObject(decrypt(PaidCheckout.details.getValue("cardToken")));
        assertEquals("4111111111111111 J. Smith 737 03 2030", card.getString("number") + " " + card.getString("holderName")
                + " " + card.getString("cvc") + " " + card.getString("expiryMonth") + " " + card.getString("expiryYear"));

        // iDEAL sends the chosen issuer and is processed on the redirect's return.
        Handler ideal = new Handler();
        assertEquals("https://pay.test/ideal", select(ideal(1), ideal));
        returnFromRedirect();
        AppRun.idleUntil(() -> !ideal.results.isEmpty());
        // The issuer sent is "1154", the id of the issuer at index 1 that ideal(1) marks chosen.
        assertEquals("1154", PaidCheckout.details.getValue("idealIssuer"));
        assertEquals(Arrays.asList(true), ideal.results);

        // Refused by the server, refused by the checkout, or not verified: never paid.
        answer("/api/verify", "{'authResponse':'Refused'}");
        assertEquals(Arrays.asList(false), pay(CARD));
        PaidCheckout.status = Payment.PaymentStatus.REFUSED;
        assertEquals(Arrays.asList(false), pay(CARD));
        // A null status counts as not authorised as well.
        PaidCheckout.status = null;
        assertEquals(Arrays.asList(false), pay(CARD));
        PaidCheckout.status = Payment.PaymentStatus.AUTHORISED;
        // With no verify answer the server replies 500, so even an authorised checkout is reported
        // unpaid.
        answers.remove("/api/verify");
        assertEquals(Arrays.asList(false), pay(CARD));
    }

    private void answer(String path, String json) {
        // Every single quote is replaced, so answers cannot hold an apostrophe inside a value.
        answers.put(path, json.replace('\'', '"'));
    }

    private String select(DjinniPaymentMethod method) {
        return select(method, new Handler());
    }

    /**
     * Starts a payment, chooses the method once listed; returns the redirect URL opened, or null.
     * The checkout's steps run on the main looper; only the HTTP calls run in the background.
     */
    private String select(DjinniPaymentMethod method, Handler handler) {
        payment.start("R100", "tok-1", merchant, "key-1", handler);
        AppRun.idleUntil(() -> handler.methods != null);
        payment.onPaymentMethodSelected(method);
        AppRun.idle();
        // getNextStartedActivity takes the started intent off the shadow's queue; null means the
        // method opened nothing.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    private List<Boolean> pay(DjinniPaymentMethod card) {
        Handler handler = new Handler();
        select(card, handler);
        // A card's result comes only after the background verify call, so this polls until one
        // arrives.
        AppRun.idleUntil(() -> !handler.results.isEmpty());
        return handler.results;
    }

    /** The browser comes back to the app's payment link, as after a Custom Tab redirect. */
    private static void returnFromRedirect() {
        // The link carries resultCode=authorised. The first test still reports unpaid, so the
        // outcome does not rest on this parameter alone.
        Robolectric.buildActivity(PaymentUrlActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("visualiser://payment?resultCode=authorised"))).create();
        AppRun.idle();
    }

    /** The card JSON of an Adyen CSE token "prefix$RSA(AES key)$nonce+AES-CCM(card)", read with the test's key. */
    private String decrypt(String token) throws Exception {
        // parts[0] is not used; parts[1] is the AES key sealed with RSA, and parts[2] holds the
        // nonce and the AES-CCM ciphertext.
        String[] parts = token.split("\\$");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key.getPrivate());
        byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(parts[1]));
        byte[] sealed = Base64.getDecoder().decode(parts[2]);
        Cipher aes = Cipher.getInstance("AES/CCM/NoPadding", new BouncyCastleProvider());
        // The first 12 bytes are the nonce and the tag is 64 bits, so a 100-byte sealed array
        // leaves 88 bytes of ciphertext and tag, which yield 80 bytes of card JSON.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new AEADParameterSpec(Arrays.copyOf(sealed, 12), 64));
        return new String(aes.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
    }

    private static DjinniPaymentMethod method(int idx, String name, String type) {
        return new DjinniPaymentMethod((short) idx, name, type, new ArrayList<>(), NO_CARD);
    }

    /** iDEAL with the issuer at that index chosen (none for -1). */
    private static DjinniPaymentMethod ideal(int chosen) {
        ArrayList<DjinniIdealIssuer> issuers = new ArrayList<>();
        // Only the issuer whose index equals chosen is flagged, so -1 flags none.
        issuers.add(new DjinniIdealIssuer((short) 0, "1121", "Test Issuer", "https://pay.test/1121.png", chosen == 0));
        issuers.add(new DjinniIdealIssuer((short) 1, "1154", "Other Issuer", "", chosen == 1));
        return new DjinniPaymentMethod((short) 1, "iDEAL", "ideal", issuers, NO_CARD);
    }

    private static class Handler extends PaymentRequestHandler {
        /**
         * Set from a callback and polled through idleUntil, so volatile; it stays null until the
         * list arrives, or for good if setup fails.
         */
        volatile ArrayList<DjinniPaymentMethod> methods;
        /**
         * Gets one entry per handlePaymentResult call, so comparing the whole list shows exactly
         * one result was reported.
         */
        final List<Boolean> results = new ArrayList<>();

        @Override
        public void retrievePaymentMethod(ArrayList<DjinniPaymentMethod> paymentMethods) {
            methods = paymentMethods;
        }

        @Override
        public void handlePaymentResult(boolean success) {
            results.add(success);
        }
    }
}
