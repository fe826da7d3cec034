/*
 * Checks that the app's analytics reach the endpoint given by its configuration. A Segment-style
 * collector runs on loopback at /v1/batch, over HTTPS or plain HTTP. The collector queues each
 * posted batch with its Authorization header, and nextBatch takes them off the queue, checking the
 * key on each. A certificate made once per class by keytool is installed as the JVM trust store
 * and put back afterwards. serve() sets the static endpoint that the shadowed configuration
 * returns, so it has to be called before AppRun.start.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.engine.ShadowGLSurfaceViewStandIn;
import co.ralnovan.generated.mediaPainter.AnalyticsDelegate;
import co.ralnovan.generated.mediaPainter.VideoCaptureDelegate;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The configuration's analytics endpoint is a server on loopback; over HTTPS its self-made
 * certificate is in the JVM's trust store for this class. The shadow, which makes the stand-in
 * instrumented, also gives this class its own sandbox, so the replacement's static OkHttpClient is
 * first built here, with that trust store. The JDK's TLS server does not start with Conscrypt as
 * the first security provider, so Conscrypt is off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsProxyTest.ShadowLoopbackConfiguration.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AnalyticsProxyTest {
    /**
     * The write key the collector expects, both in the body and as the Basic user name.
     */
    private static final String KEY = "dummy-analytics-key";
    /**
     * The password property's name is this one followed by "Password".
     */
    private static final String TRUST_STORE = "javax.net.ssl.trustStore";
    /**
     * A single password serves the PKCS12 store both as the server's key store and as the clients'
     * trust store.
     */
    private static final String PASSWORD = "loopback";

    private static File keys;
    /**
     * Both values are saved so they can be put back after the class; null means the property was
     * not set.
     */
    private static String savedTrustStore;
    private static String savedPassword;

    /** The analytics endpoint the configuration gives. */
    static String endpoint;

    private HttpServer server;
    /** Each batch received: {"auth": Authorization header, "body": the posted JSON}. */
    private final BlockingQueue<JSONObject> batches = new LinkedBlockingQueue<>();

    /** Serves the configuration's analytics endpoint: the test's server. */
    @Implements(className = "co.ralnovan.engine.ConfigurationStandIn")
    public static class ShadowLoopbackConfiguration {
        @Implementation
        protected String getSmokeAnalyticsAPI() {
            // Whatever the current test's serve() last set.
            return endpoint;
        }
    }

    /** One keytool call makes the server's key, whose certificate the trust store then holds. */
    @BeforeClass
    public static void makeCertificate() throws Exception {
        keys = File.createTempFile("loopback", ".p12");
        // keytool will not write into an existing empty file, so the temporary file is removed and
        // only its unique name is kept.
        keys.delete();
        keys.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASSWORD)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A nonzero exit code means there is no key store, so the class stops here.
        assertEquals(0, keytool.waitFor());
        savedTrustStore = System.getProperty(TRUST_STORE);
        savedPassword = System.getProperty(TRUST_STORE + "Password");
        // From here on, clients in this JVM that use the default trust settings trust only this
        // certificate.
        System.setProperty(TRUST_STORE, keys.getPath());
        System.setProperty(TRUST_STORE + "Password", PASSWORD);
    }

    @AfterClass
    public static void restoreTrust() {
        restore(TRUST_STORE, savedTrustStore);
        restore(TRUST_STORE + "Password", savedPassword);
    }

    private static void restore(String property, String value) {
        // A property that was unset before is cleared, not set to a value.
        if (value == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, value);
        }
    }

    /** Starts the collector on loopback and points the configuration at it. */
    private void serve(boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (https) {
            // The server presents the key pair that keytool generated.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext serverContext = SSLContext.getInstance("TLS");
            // Null trust managers and randomness mean the platform defaults are used.
            serverContext.init(kmf.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/v1/batch", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A length of -1 sends 200 with no body; the exchange is closed before the batch is
            // queued.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            try {
                batches.add(new JSONObject().put("auth", exchange.getRequestHeaders().getFirst("Authorization"))
                        .put("body", new JSONObject(body)));
            } catch (JSONException e) {
                // A body that is not JSON queues an empty object, so nextBatch fails on the
                // missing "auth" instead of timing out.
                batches.add(new JSONObject());
            }
        });
        server.start();
        endpoint = (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/v1/batch";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The events of the next batch, after checking its write key and Basic authorisation. */
    private JSONArray nextBatch() throws Exception {
        // Posting is asynchronous, so this waits up to 10 seconds; null means nothing arrived.
        JSONObject received = batches.poll(10, TimeUnit.SECONDS);
        assertNotNull("no batch arrived", received);
        // The Basic credentials are the key followed by a colon, which means an empty password.
        assertEquals("Basic " + Base64.getEncoder().encodeToString((KEY + ":").getBytes(StandardCharsets.UTF_8)),
                received.getString("auth"));
        assertEquals(KEY, received.getJSONObject("body").getString("writeKey"));
        return received.getJSONObject("body").getJSONArray("batch");
    }

    /** The JSON map an "event" carries under properties.data. */
    private static JSONObject data(JSONObject event) throws Exception {
        assertEquals("event", event.getString("event"));
        // The payload is a JSON string nested inside properties, so it is parsed a second time
        // here.
        return new JSONObject(event.getJSONObject("properties").getString("data"));
    }

    /**
     * A HashMap is used because that is the type the delegate's methods take.
     */
    private static HashMap<String, String> map(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void libraryEventsAndTheDeviceSpecReachTheConfiguredEndpoint() throws Exception {
        serve(true);
        AppRun.start();
        AnalyticsDelegate analytics = AppRun.delegate(AnalyticsDelegate.class);
        analytics.identify("user-7", map("plan", "free"));
        analytics.track("colour_chosen", map("colour", "red"));
        analytics.reset();
        analytics.track("signed_out", new HashMap<>());
        analytics.flush();

        JSONArray batch = nextBatch();
        // There are 4 events: the device spec first, then identify, colour_chosen and signed_out.
        // reset adds no event.
        assertEquals(4, batch.length());
        JSONObject spec = data(batch.getJSONObject(0));
        assertEquals("device_spec", spec.getString("event_type"));
        assertEquals("basic", spec.getString("device_spec_type"));
        assertEquals("demo", spec.getString("site_code"));
        // The GL flags come from the surface the renderer was given before the boot completed.
        assertEquals(ShadowGLSurfaceViewStandIn.GL_NAME, spec.getString("gl_renderer"));
        assertFalse(spec.getBoolean("gl_oes_compressed_etc1_rgb8_texture"));
        assertTrue(spec.has("hw_total_mem"));

        assertEquals("identify", batch.getJSONObject(1).getString("type"));
        assertEquals("free", batch.getJSONObject(1).getJSONObject("traits").getString("plan"));
        JSONObject chosen = batch.getJSONObject(2);
        assertEquals("colour_chosen", chosen.getString("event"));
        assertEquals("red", chosen.getJSONObject("properties").getString("colour"));
        assertEquals("user-7", chosen.getString("userId"));
        // After reset, the next event no longer carries the identified user.
        assertFalse(batch.getJSONObject(3).has("userId"));
    }

    @Test
    public void twentyQueuedEventsGoWithoutAFlushAndTheStaticTrackPacksItsMap() throws Exception {
        serve(true);
        AppRun.start();
        AnalyticsDelegate analytics = AppRun.delegate(AnalyticsDelegate.class);
        // 18 tracks, plus the static track, plus the device spec, make the 20 that trigger a send
        // without any flush.
        for (int i = 0; i < 18; i++) {
            analytics.track("step", map("i", String.valueOf(i)));
        }
        // The store finder's form of track: the 20th event, with the device spec first.
        AnalyticsProxy.track(map("event_type", "sf_call"));

        JSONArray batch = nextBatch();
        assertEquals(20, batch.length());
        // Index 19 is the last event, so the static track's map is packed into properties.data.
        assertEquals("sf_call", data(batch.getJSONObject(19)).getString("event_type"));
    }

    @Test
    public void openingTheCameraSendsTheCameraEvent() throws Exception {
        // Permission and a back camera at id 0 let the preview open and report what the camera can
        // do.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        serve(true);
        AppRun.start();
        AppRun.delegate(VideoCaptureDelegate.class).startVideoPreview();
        AppRun.idle();
        AppRun.delegate(AnalyticsDelegate.class).flush();

        JSONArray batch = nextBatch();
        // The device spec plus the camera event.
        assertEquals(2, batch.length());
        JSONObject camera = data(batch.getJSONObject(1));
        assertEquals("camera", camera.getString("device_spec_type"));
        // Robolectric's camera offers 640x480 but not 1280x720, and auto focus but not macro.
        assertTrue(camera.getBoolean("camera_sd"));
        assertFalse(camera.getBoolean("camera_720p"));
        assertTrue(camera.getBoolean("camera_focus_auto"));
        assertFalse(camera.getBoolean("camera_focus_macro"));
    }

    @Test
    public void anEndpointThatIsNotHttpsOnlyLogs() throws Exception {
        // Plain HTTP, so the app's own analytics calls below only log.
        serve(false);
        MainActivity activity = AppRun.start();
        AppRun.delegate(AnalyticsDelegate.class).track("colour_chosen", map("colour", "red"));
        AppRun.delegate(AnalyticsDelegate.class).flush();

        // Sent straight through the replacement, the batch holds only this event: nothing was queued.
        Analytics direct = Analytics.with(activity, endpoint, KEY);
        direct.track("marker", new Properties());
        direct.flush();
        JSONArray batch = nextBatch();
        assertEquals(1, batch.length());
        // The app's earlier track would have been first in the queue, so a batch holding only the
        // marker shows nothing was queued.
        assertEquals("marker", batch.getJSONObject(0).getString("event"));
    }
}
