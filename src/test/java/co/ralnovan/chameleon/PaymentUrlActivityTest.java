/*
 * Takes a payment up to the bank redirect and checks which incoming intents to PaymentUrlActivity
 * complete it. A loopback HttpServer plays the merchant and answers /api/setup with one iDEAL
 * method. The anonymous handler stores the methods and results that the payment delegate reports.
 * payUpToTheRedirect has to run before a return link can complete anything, because only a pending
 * redirect makes a return count.
 */
package co.ralnovan.chameleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import co.ralnovan.generated.mediaPainter.DjinniIdealIssuer;
import co.ralnovan.generated.mediaPainter.DjinniPaymentMethod;
import co.ralnovan.generated.mediaPainter.PaymentRequestDelegate;
import co.ralnovan.generated.mediaPainter.PaymentRequestHandler;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentUrlActivityTest {
    /** The merchant server's setup answer: iDEAL with one bank, paid through a redirect. */
    private static final String SETUP = "{\"publicKey\": \"10001|ABCD\", \"paymentMethods\": [{\"name\": \"iDEAL\","
            + " \"type\": \"ideal\", \"inputDetails\": [{\"key\": \"idealIssuer\", \"items\": [{\"id\": \"1\","
            + " \"name\": \"Bank\"}]}], \"redirectUrl\": \"https://pay.example/ideal\"}]}";

    /**
     * A new merchant for each test, on a free loopback port.
     */
    private HttpServer merchant;
    /**
     * volatile so that idleUntil, polling on the test thread, sees a write made from whichever
     * thread calls the handler.
     */
    private volatile ArrayList<DjinniPaymentMethod> methods;
    /**
     * Thread-safe for the same reason: results are added by the handler and read by the test.
     */
    private final List<Boolean> results = new CopyOnWriteArrayList<>();

    /**
     * Stands in the native library's place, receiving what the payment delegate reports.
     */
    private final PaymentRequestHandler handler = new PaymentRequestHandler() {
        @Override
        public void retrievePaymentMethod(ArrayList<DjinniPaymentMethod> paymentMethods) {
            methods = paymentMethods;
        }

        @Override
        public void handlePaymentResult(boolean success) {
            results.add(success);
        }
    };

    @Before
    public void startMerchant() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 uses the default.
        merchant = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only the setup call is served: the app joins "setup" to the base URL passed to start.
        merchant.createContext("/api/setup", exchange -> {
            byte[] body = SETUP.getBytes(StandardCharsets.UTF_8);
            // The length is known in advance, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        merchant.start();
    }

    @After
    public void stopMerchant() {
        // A delay of 0 closes the server at once.
        merchant.stop(0);
    }

    /** Plays the library: starts a payment, picks iDEAL with its bank, and checks the bank page opens. */
    private void payUpToTheRedirect(MainActivity activity) {
        PaymentRequestDelegate payment = AppRun.delegate(PaymentRequestDelegate.class);
        // The base URL points at this test's merchant, whose port changes on every run.
        payment.start("R100", "order-token", "http://127.0.0.1:" + merchant.getAddress().getPort() + "/api/",
                "api-key", handler);
        // Setup is fetched in the background, so the test waits until the handler has received the
        // methods.
        AppRun.idleUntil(() -> methods != null);
        DjinniPaymentMethod ideal = methods.get(0);
        // The issuer id "1" matches the single bank in SETUP.
        ArrayList<DjinniIdealIssuer> issuers = new ArrayList<>(Collections.singletonList(
                new DjinniIdealIssuer((short) 0, "1", "Bank", "", true)));
        // The index, name, type and card details are kept from what the app offered; only the
        // chosen bank list is added.
        payment.onPaymentMethodSelected(new DjinniPaymentMethod(ideal.getIdx(), ideal.getName(), ideal.getType(),
                issuers, ideal.getCardDetails()));
        AppRun.idle();
        // The redirectUrl from SETUP is opened as the next activity's data.
        assertEquals("https://pay.example/ideal", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static PaymentUrlActivity open(Intent intent) {
        PaymentUrlActivity activity = Robolectric.buildActivity(PaymentUrlActivity.class, intent).setup().get();
        // Idles so that work posted by the activity runs before any assertion.
        AppRun.idle();
        return activity;
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void onlyAPaymentReturnWithARedirectPendingCompletesIt() {
        MainActivity activity = AppRun.start();
        // This return arrives before any payment was started, so there is nothing to complete.
        open(view("visualiser://payment?result=early"));
        payUpToTheRedirect(activity);

        // None of these three completes the payment: the first is a share link, the second has the
        // MAIN action, the third has no data.
        open(view("visualiser://share/p1"));
        open(new Intent(Intent.ACTION_MAIN, Uri.parse("visualiser://payment?result=main")));
        open(new Intent(Intent.ACTION_VIEW));
        assertTrue(results.isEmpty());

        PaymentUrlActivity returned = open(view("visualiser://payment?result=back"));
        // The checkout stand-in answers unpaid.
        assertEquals(Collections.singletonList(false), results);
        // Once it has completed the payment, the activity brings MainActivity forward without
        // creating a new one, then finishes.
        Intent main = shadowOf(returned).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, main.getFlags());
        assertTrue(returned.isFinishing());
    }
}
