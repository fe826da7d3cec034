/*
 * Drives the network delegate against a JDK HttpServer on a loopback port, covering JSON requests,
 * file uploads, downloads to a file, and the connection type read from ConnectivityManager. Each
 * call is given an Answer, whose success or failure callback records the outcome and releases a
 * latch. await() idles the main looper until that happens, so the callbacks arrive through that
 * looper. serve() writes the last request to volatile fields because it runs on the server's
 * threads while the asserts run on the test thread.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.ConnectionType;
import co.ralnovan.generated.mediaPainter.NetworkDelegate;
import co.ralnovan.generated.mediaPainter.NetworkResponseHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * setUp() creates a fresh server and base URL for every test, and tearDown() stops that
     * server.
     */
    private HttpServer server;
    private String base;
    /** The last request the server took: method, X-Token header and body; and its query. */
    private volatile String lastRequest;
    private volatile String lastQuery;

    private MainActivity activity;
    private NetworkDelegate network;

    /** Records what the library's handler receives; await() idles the main looper until then. */
    static class Answer extends NetworkResponseHandler {
        /**
         * A count of one: whichever callback runs first releases it.
         */
        final CountDownLatch done = new CountDownLatch(1);
        boolean succeeded;
        /**
         * Stays 0 when no HTTP response arrived, as the refused-connection cases show.
         */
        short status;
        /**
         * Only success() fills the headers; after a failure they stay null.
         */
        HashMap<String, String> headers;
        String body;

        @Override
        public void success(short statusCode, HashMap<String, String> headers, String body) {
            succeeded = true;
            status = statusCode;
            this.headers = headers;
            this.body = body;
            done.countDown();
        }

        @Override
        public void failure(short statusCode, String body) {
            status = statusCode;
            this.body = body;
            done.countDown();
        }

        Answer await() {
            // Returns only once either callback has counted the latch down.
            AppRun.idleUntil(() -> done.getCount() == 0);
            return this;
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // The chosen port is read back after start() to build every URL.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The app starts after the server, so each test gets a fresh activity and delegate.
        activity = AppRun.start();
        network = AppRun.delegate(NetworkDelegate.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** /echo answers the request as JSON, /unchanged 304, /missing 404, /file.bin a file, anything else 201. */
    private void serve(HttpExchange exchange) throws IOException {
        // The body is read before answering, so lastRequest holds it for uploads too.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // For example "POST t1 {\"colour\":\"red\"}"; an absent header shows as "null".
        lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " " + body;
        lastQuery = exchange.getRequestURI().getQuery();
        String path = exchange.getRequestURI().getPath();
        byte[] reply = new byte[0];
        int status = 201;
        if (path.equals("/echo")) {
            status = 200;
            exchange.getResponseHeaders().add("X-Reply", "yes");
            // JSONObject.quote escapes the body, so /echo replies with valid JSON whatever was
            // sent.
            reply = ("{\"method\":\"" + exchange.getRequestMethod() + "\",\"body\":" + JSONObject.quote(body) + "}")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/unchanged")) {
            status = 304;
        } else if (path.equals("/missing")) {
            status = 404;
            reply = "no such thing".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/file.bin")) {
            status = 200;
            exchange.getResponseHeaders().add("X-Reply", "first");
            exchange.getResponseHeaders().add("X-Reply", "second");
            reply = "file content".getBytes(StandardCharsets.UTF_8);
        }
        // A HEAD answer carries no body, even for /echo.
        if (exchange.getRequestMethod().equals("HEAD")) {
            reply = new byte[0];
        }
        // For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown length;
        // an empty reply therefore sends -1.
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /**
     * Builds a new map on each call, so a test can add headers without touching any other test.
     */
    private static HashMap<String, String> token() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Token", "t1");
        return headers;
    }

    private String closedPortUrl() throws IOException {
        // Binds a free port and closes it on leaving the try block, so the URL points at a port
        // where nothing listens and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/echo";
        }
    }

    @Test
    public void requestUploadDownloadAndConnectionTypeWorkFromTheRegisteredDelegate() throws Exception {
        Answer request = new Answer();
        // true means the request was accepted and a callback will follow.
        assertTrue(network.request("POST", base + "/echo", token(), "{\"colour\":\"red\"}", request));
        request.await();
        assertTrue(request.succeeded);
        assertEquals(200, request.status);
        // The JDK's server sends header names as "X-reply".
        assertEquals("yes", request.headers.get("X-reply"));
        assertEquals("{\"colour\":\"red\"}", new JSONObject(request.body).getString("body"));
        // "POST t1 " shows that both the method and the X-Token header reached the server.
        assertTrue(lastRequest.startsWith("POST t1 "));

        File photo = new File(activity.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), "photo bytes".getBytes(StandardCharsets.UTF_8));
        Answer upload = new Answer();
        // The upload arrives as multipart form data with the file in a part named "file".
        assertTrue(network.upload("POST", base + "/upload", token(), photo.getPath(), upload));
        upload.await();
        assertTrue(upload.succeeded);
        assertEquals(201, upload.status);
        assertTrue(lastRequest, lastRequest.startsWith("POST t1 ") && lastRequest.contains("name=\"file\"")
                && lastRequest.contains("photo bytes"));

        File target = new File(activity.getFilesDir(), "file.bin");
        Answer download = new Answer();
        // The query string reaches the server unchanged.
        assertTrue(network.download(base + "/file.bin?v=2", token(), target.getPath(), download));
        download.await();
        assertTrue(download.succeeded);
        assertEquals(200, download.status);
        assertEquals("v=2", lastQuery);
        // Download headers are keyed in lower case, and for the repeated X-Reply only the first
        // value is kept.
        assertEquals("first", download.headers.get("x-reply"));
        assertEquals("file content", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        // Robolectric's device is on a mobile network.
        assertEquals(ConnectionType.MOBILE, network.getConnectionType());
    }

    @Test
    public void requestMethodsAndBodiesTakeTheirOwnPaths() throws Exception {
        // PATCH is left out: the JVM's HttpURLConnection, which Volley uses here, refuses it.
        for (String method : new String[] {"PUT", "DELETE"}) {
            Answer answer = new Answer();
            assertTrue(network.request(method, base + "/echo", token(), "{\"a\":1}", answer));
            assertEquals(method, new JSONObject(answer.await().body).getString("method"));
        }

        // A body that is not JSON is refused at once with false, and no callback is awaited.
        assertFalse(network.request("POST", base + "/echo", token(), "not json", new Answer()));

        // A success with no body, such as a 201 or 204, answers "{}".
        Answer empty = new Answer();
        // "/gone" falls through to the server's default 201 with an empty body.
        assertTrue(network.request("DELETE", base + "/gone", token(), "", empty));
        empty.await();
        assertTrue(empty.succeeded);
        assertEquals(201, empty.status);
        assertEquals("{}", empty.body);

        Answer head = new Answer();
        assertTrue(network.request("HEAD", base + "/echo", token(), "", head));
        head.await();
        assertTrue(head.succeeded);
        assertEquals(200, head.status);
        assertTrue(lastRequest.startsWith("HEAD t1"));

        // An unknown name goes to Volley as -1: GET without a body, POST with one.
        Answer unknown = new Answer();
        // Lower-case "get" is not a known method name.
        assertTrue(network.request("get", base + "/echo", token(), "", unknown));
        assertEquals("GET", new JSONObject(unknown.await().body).getString("method"));
    }

    @Test
    public void requestReportsNotModifiedHttpErrorsAndRefusedConnections() throws Exception {
        Answer unchanged = new Answer();
        // The return value is not checked here; only the outcome is.
        network.request("GET", base + "/unchanged", token(), "", unchanged);
        unchanged.await();
        assertTrue(unchanged.succeeded);
        assertEquals(304, unchanged.status);
        // A 304 counts as success and, having no body, answers "{}".
        assertEquals("{}", unchanged.body);

        Answer missing = new Answer();
        network.request("GET", base + "/missing", token(), "", missing);
        missing.await();
        assertFalse(missing.succeeded);
        assertEquals(404, missing.status);
        // A 404 is a failure that carries the server's body text.
        assertEquals("no such thing", missing.body);

        Answer refused = new Answer();
        network.request("GET", closedPortUrl(), token(), "", refused);
        refused.await();
        assertFalse(refused.succeeded);
        // With no HTTP response at all, the status is 0.
        assertEquals(0, refused.status);
    }

    @Test
    public void uploadPutsTheFileWithoutContentLengthAndRefusesGetOrAMissingFile() throws Exception {
        File notes = new File(activity.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "note text".getBytes(StandardCharsets.UTF_8));
        HashMap<String, String> headers = token();
        // The caller's Content-Length of "1" must be dropped; if it were sent, the server would
        // read one byte and lastRequest would lack "note text".
        headers.put("Content-Length", "1");
        Answer upload = new Answer();
        assertTrue(network.upload("PUT", base + "/upload", headers, notes.getPath(), upload));
        upload.await();
        assertTrue(upload.succeeded);
        // A PUT upload carries the file's bytes.
        assertTrue(lastRequest, lastRequest.startsWith("PUT t1 ") && lastRequest.contains("note text"));

        // An upload with GET is refused, as is one naming a missing file; both return false at
        // once.
        assertFalse(network.upload("GET", base + "/upload", token(), notes.getPath(), new Answer()));
        assertFalse(network.upload("POST", base + "/upload", token(),
                new File(activity.getCacheDir(), "none.txt").getPath(), new Answer()));
    }

    @Test
    public void downloadRemovesTheOldFileAndReportsErrors() throws Exception {
        // The old content is there to show that a download removes the existing file.
        File target = new File(activity.getFilesDir(), "old.bin");
        Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Answer missing = new Answer();
        assertTrue(network.download(base + "/missing", token(), target.getPath(), missing));
        missing.await();
        assertFalse(missing.succeeded);
        assertEquals(404, missing.status);
        assertEquals("no such thing", missing.body);
        // The old file is gone even though the download failed.
        assertFalse(target.exists());

        Answer refused = new Answer();
        assertTrue(network.download(closedPortUrl(), token(), target.getPath(), refused));
        refused.await();
        assertFalse(refused.succeeded);
        assertEquals(0, refused.status);
    }

    @Test
    public void connectionTypeFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each case replaces the active network info on the ConnectivityManager shadow.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectionType.WIFI, network.getConnectionType());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A WIFI network that is not connected counts as no connection.
        assertEquals(ConnectionType.NOCONNECTION, network.getConnectionType());

        // No active network at all also reads as NOCONNECTION.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(ConnectionType.NOCONNECTION, network.getConnectionType());
    }
}
