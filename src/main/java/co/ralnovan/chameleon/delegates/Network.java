/*
 * Routes the host's HTTP requests, uploads and downloads through three Android HTTP libraries and
 * reports each outcome to a NetworkResponseHandler. Calls to request go through Volley: HEAD uses
 * a string request and every other method uses a JSON request, with the status code and headers
 * captured during parsing. Uploads use AsyncHttpClient, started on the main thread, and send the
 * file as a multipart part. Downloads use Retrofit over OkHttp and write the body to disk on an
 * AsyncTask. Construction registers the object with NetworkInterface and terminate releases it;
 * each public operation's boolean only says whether the work was started.
 */
package co.ralnovan.chameleon.delegates;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.chameleon.MainApplication;
import co.ralnovan.generated.mediaPainter.ConnectionType;
import co.ralnovan.generated.mediaPainter.NetworkDelegate;
import co.ralnovan.generated.mediaPainter.NetworkInterface;
import co.ralnovan.generated.mediaPainter.NetworkResponseHandler;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The outcome of an operation reaches the caller later through success or failure on its
 * NetworkResponseHandler; a false return means the work was never started.
 */
public class Network extends NetworkDelegate {
    /**
     * Serves as the log tag and also as the Volley request-queue tag, so every request queued here
     * shares this one tag.
     */
    private static final String TAG = "NetworkDelegate";

    // Handler for the main UI thread.
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // The reference to the current activity.
    private WeakReference<IMediaPainterActivity> activity;

    /**
     * One builder is kept, and each download calls build() on it to get a client with the same
     * configuration.
     */
    private OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    // Constructor.
    public Network(IMediaPainterActivity a) {
        // Registration happens in the constructor, so creating an instance makes it the active
        // NetworkDelegate until terminate releases it.
        super();

        // Register this as the NetworkDelegate implementation.
        NetworkInterface.Register(this);

        // A weak reference keeps the delegate from holding the activity alive; getConnectionType
        // dereferences it directly, so it requires the activity to still exist.
        activity = new WeakReference<>(a);
    }

    /**
     * Replaces only the activity reference, which later connection checks use; the registration
     * with NetworkInterface is left as it is.
     */
    public void updateActivity(IMediaPainterActivity a) {
        activity = new WeakReference<>(a);
    }

    // Terminate the delegate class.
    public void terminate() {
        // Unregister the NetworkDelegate implementation.
        NetworkInterface.Release();
    }

    /**
     * Reports NOCONNECTION when there is no active network or the active one is not connected.
     */
    @Override
    public ConnectionType getConnectionType() {
        // Get the ConnectivityManager service from the activity.
        ConnectivityManager cm =
            (ConnectivityManager) activity.get().getActivity().
            getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get the active connection.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Is the device connected to a network?
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        // Default is no connection.
        ConnectionType connectionType = ConnectionType.NOCONNECTION;

        // Is the device actually connected to a WiFi or Mobile network?
        if (isConnected) {
            // Only Wi-Fi and mobile are matched, so a connected network of any other type also
            // falls through to NOCONNECTION.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                connectionType = ConnectionType.WIFI;
            else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                connectionType = ConnectionType.MOBILE;
        }

        // Return connection type.
        return connectionType;
    }

    /**
     * Maps an exact uppercase verb to its Volley constant. Any other string, including lowercase
     * "get", yields -1, and a null string throws in the switch.
     */
    private int getMethod(String networkDelegateMethod) {
        switch (networkDelegateMethod) {
        case "DELETE":
            return Request.Method.DELETE;
        case "GET":
            return Request.Method.GET;
        case "HEAD":
            return Request.Method.HEAD;
        case "OPTIONS":
            return Request.Method.OPTIONS;
        case "PATCH":
            return Request.Method.PATCH;
        case "POST":
            return Request.Method.POST;
        case "PUT":
            return Request.Method.PUT;
        case "TRACE":
            return Request.Method.TRACE;
        default:
            return -1;
        }
    }

    // JsonObjectRequest wrapper that allows response headers to be extracted.
    class CustomJsonObjectRequest extends JsonObjectRequest {
        /**
         * This is the same object that Volley receives as both the success and the error listener.
         */
        private JSONResponseHandler responseHandler;

        /**
         * Passing rh twice makes one handler both parse-time state holder and callback target.
         */
        public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest, JSONResponseHandler rh) {
            super(method, url, jsonRequest, rh, rh);
            responseHandler = rh;
        }

        /**
         * Volley runs this on a worker thread before delivering the result, so the status and
         * headers stored here are already in the handler when onResponse reads them.
         */
        @Override
        protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            // Cache status code and response headers in the response handler.
            responseHandler.setStatusCode(response.statusCode);
            // The handler copies the headers into its own map.
            responseHandler.setResponseHeaders(response.headers);

            // A 304, or a success with no body such as a 204, has no body to parse as JSON, so an
            // empty object stands in for it and the caller receives "{}".
            if (!response.notModified && response.data.length > 0)
                return super.parseNetworkResponse(response);

            // Provide an empty JSON object when a "NOT_MODIFIED" or empty response comes back.
            return com.android.volley.Response.success(new JSONObject(),
                    HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    // Base class that all of our custom response handlers can derive from to provide a consistent
    // way of handling errors.
    class BaseResponseHandler implements com.android.volley.Response.ErrorListener {
        /**
         * The caller's handler, which every success or failure is forwarded to.
         */
        protected NetworkResponseHandler responseHandler;

        /**
         * Stays 0 unless setStatusCode is called; in this class only CustomJsonObjectRequest calls
         * it.
         */
        protected int statusCode;
        /**
         * Starts as an empty map, so success callbacks get an empty map rather than null when no
         * headers were recorded.
         */
        protected HashMap<String, String> responseHeaders;

        public BaseResponseHandler(NetworkResponseHandler rh) {
            // Cache the response handler.
            responseHandler = rh;

            // Initialize class variables to defaults.
            statusCode = 0;
            responseHeaders = new HashMap<>();
        }

        public void setStatusCode(int sc) {
            statusCode = sc;
        }

        public void setResponseHeaders(Map<String, String> rh) {
            // Copies the map, so later changes to Volley's header map do not reach this one.
            responseHeaders = new HashMap<String, String>(rh);
        }

        /**
         * Decodes the error body with the charset named in the response headers. A null response,
         * or any decoding exception, yields "", and the exception is logged.
         */
        private String decodeResponse(NetworkResponse response) {
            String responseBody = "";

            if (response != null) {
                try {
                    responseBody = new String(
                            response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                } catch (Exception e) {
                    Crashlytics.log(Log.DEBUG, TAG, "Failed to decode response.");
                    Crashlytics.logException(e);
                }
            }
            return responseBody;
        }

        /**
         * Errors without a network response, such as a connection failure, report the status
         * stored so far, which is 0 when parsing never ran.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            Crashlytics.log(Log.DEBUG, TAG, "onErrorResponse : " + error.getMessage());
            // Without a network response, report the status code set so far.
            if (error.networkResponse == null) {
                Crashlytics.log(Log.DEBUG, TAG, "onErrorResponse : Networking issue with null error");
                responseHandler.failure((short) statusCode, "");
            } else {
                // When the server did answer, its own status code and decoded body are passed on,
                // for example 404 with the server's error text.
                responseHandler.failure(
                        (short) error.networkResponse.statusCode,
                        decodeResponse(error.networkResponse));
            }
        }
    }

    /**
     * Receives the raw response bytes and hands them to a WriteFileOperation. The body given to
     * success is always "", since the data goes to the file.
     */
    class InputStreamResponseHandler extends BaseResponseHandler implements com.android.volley.Response.Listener<byte[]> {
        private String streamFilename;

        private WriteFileOperation writeFileOperation;

        public InputStreamResponseHandler(NetworkResponseHandler rh, String filename, WriteFileOperation op) {
            super(rh);
            streamFilename = filename;
            writeFileOperation = op;
        }

        @Override
        public void onResponse(byte[] response) {
            try {
                // A write that returns false and one that throws both end in failure with the
                // stored status; only the throw is also recorded as an exception.
                if (writeFileOperation.write(streamFilename, response)) {
                    responseHandler.success((short)statusCode, responseHeaders, "");
                } else {
                    Crashlytics.log(Log.DEBUG, TAG, "Failed to write file :" + streamFilename);
                    responseHandler.failure((short)statusCode, "");
                }
            } catch (Exception e) {
                Crashlytics.log(Log.DEBUG, TAG, "Failed to download file :" + streamFilename);
                Crashlytics.logException(e);
                responseHandler.failure((short)statusCode, "");
            }
        }
    }

    // Class to handle JSON response and callback to delegate.
    class JSONResponseHandler extends BaseResponseHandler implements com.android.volley.Response.Listener<JSONObject> {
        /**
         * Its status and headers are filled by CustomJsonObjectRequest before onResponse runs.
         */
        public JSONResponseHandler(NetworkResponseHandler rh) {
            super(rh);
        }

        /**
         * For a 304 or an empty body the parsed object is the empty one, so the caller receives
         * "{}".
         */
        @Override
        public void onResponse(JSONObject responseBody) {
            // Return the received JSON string in the callback.
            responseHandler.success((short)statusCode, responseHeaders, responseBody.toString());
        }
    }

    // Class to handle String response and callback to delegate.
    class StringResponseHandler extends BaseResponseHandler implements com.android.volley.Response.Listener<String> {
        /**
         * Used for HEAD requests from doStringRequest.
         */
        public StringResponseHandler(NetworkResponseHandler rh) {
            super(rh);
        }

        /**
         * Reports 200 regardless of the real status, because StringRequest never calls
         * setStatusCode; the headers likewise stay an empty map.
         */
        @Override
        public void onResponse(String responseBody) {
            // Return the received String in the callback.
            responseHandler.success((short)200, responseHeaders, responseBody.toString());
        }
    }

    // Sends a Json Request to server.
    private boolean doJsonRequest(int method,
                                String urlPath,
                                HashMap<String, String> extraHeaders,
                                String body,
                                NetworkResponseHandler rh) {
        // Stays true. The only false outcome is the early return for a body that is not valid
        // JSON.
        boolean result = true;

        // Parse the URL path.
        Uri.Builder builder = Uri.parse(urlPath).buildUpon();

        // Build the JSONObject for the request body.
        JSONObject jsonObjectRequestBody = null;
        // An empty body gives a null JSON object, so the request carries no body. A null body
        // throws here, and request catches that and returns false.
        if (!body.isEmpty()) {
            try {
                jsonObjectRequestBody = new JSONObject(body);
            } catch(Exception e) {
                // Nothing is queued and the handler is never called in this case; only the false
                // return tells the caller.
                Crashlytics.log(Log.DEBUG, TAG,
                        "doJsonRequest : Failed to create JSON object:" + e.toString());
                return false;
            }
        }

        // Initialize the request with the request parameters and the response handler.
        JSONResponseHandler jrh = new JSONResponseHandler(rh);
        // The anonymous subclass sends the caller's headers verbatim. The request is then set to
        // skip the cache, given no retries with an initial timeout of 0 ms, and queued under TAG.
        CustomJsonObjectRequest customRequest = new CustomJsonObjectRequest(
                method,
                builder.toString(),
                jsonObjectRequestBody,
                jrh) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns the caller's map as is, so its contents become the request headers.
                return extraHeaders;
            }
        };

        // Disable the cache on the request.
        customRequest.setShouldCache(false);

        // Disable retry on the request.
        customRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                                                            0,
                                                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the request queue.
        MainApplication.getInstance().addToRequestQueue(customRequest, TAG);

        // Return the result.
        return result;
    }

    /**
     * Same setup as doJsonRequest but with no body, which suits HEAD; the response text is
     * forwarded as the success body.
     */
    private boolean doStringRequest(int method,
                                  String urlPath,
                                  HashMap<String, String> extraHeaders,
                                  NetworkResponseHandler rh) {
        boolean result = true;

        // Parse the URL path.
        Uri.Builder builder = Uri.parse(urlPath).buildUpon();

        // Initialize the request with the request parameters and the response handler.
        final StringResponseHandler srh = new StringResponseHandler(rh);
        // srh is both listener and error listener, so errors take BaseResponseHandler's path and
        // successes report status 200.
        StringRequest request = new StringRequest(
                method,
                builder.toString(),
                srh, srh) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return extraHeaders;
            }
        };

        // Disable the cache on the request.
        request.setShouldCache(false);

        // Disable retry on the request.
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the request queue.
        MainApplication.getInstance().addToRequestQueue(request, TAG);

        // Return the result.
        return result;
    }

    // Delegate whose implementation supports HTTP requests.
    // It is currently only possible to provide a value for the body param for a JSON request.
    @Override
    public boolean request(String method,
                         String url,
                         HashMap<String, String> headers,
                         String body,
                         NetworkResponseHandler rh) {
        // Any Throwable raised while building or queuing the request is logged and becomes false,
        // and the handler is not called.
        try {
            // For example "HEAD" goes to doStringRequest, while "POST" with body "{\"a\":1}" goes
            // to doJsonRequest with that object. A -1 from an unknown verb also goes to the JSON
            // path.
            int networkMethod = getMethod(method);

            // Use a string request for HEAD.
            if (networkMethod == Request.Method.HEAD) {
                Crashlytics.log(Log.DEBUG, TAG, "Doing HEAD request");
                return doStringRequest(networkMethod, url, headers, rh);
            } else {
                Crashlytics.log(Log.DEBUG, TAG, "DOING " + method + " request.");
                return doJsonRequest(networkMethod, url, headers, body, rh);
            }
        } catch (Throwable th) {
            Crashlytics.logException(th);
            return false;
        }
    }

    @Override
    public boolean upload(String method,
                        String urlPath,
                        HashMap<String, String> headers,
                        String fileLocation,
                        NetworkResponseHandler handler) {
        // The file is sent as the multipart part named "file".
        File file = new File(fileLocation);
        RequestParams params = new RequestParams();
        try {
            // Throws FileNotFoundException when the path does not exist, so a missing file returns
            // false before anything is scheduled.
            params.put("file", file);
        } catch (FileNotFoundException e) {
            Crashlytics.logException(e);
            Crashlytics.log(Log.DEBUG, TAG, "upload : File not found." + e.toString());
            return false;
        }

        // Make sure method is supported
        if (getMethod(method) == Request.Method.PUT ||
            getMethod(method) == Request.Method.POST)
        {
            // Run the upload with the AsyncHttpClient on the main UI thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Exceptions inside run are only logged. The handler is never called in that
                    // case, though upload has already returned true.
                    try {
                        // A new client is created for every upload.
                        AsyncHttpClient client = new AsyncHttpClient();

                        // Populate the request headers
                        Iterator headersIter = headers.entrySet().iterator();
                        // The raw iterator needs casts; each key and value is expected to be a
                        // String.
                        while (headersIter.hasNext()) {
                            Map.Entry pair = (Map.Entry)headersIter.next();
                            String key = (String)pair.getKey();

                            // Don't set the content-length header on the upload.
                            if (!key.equalsIgnoreCase("Content-Length")) {
                                client.addHeader(key, (String) pair.getValue());
                            }
                        }


                        // Define handler
                        AsyncHttpResponseHandler httpResponseHandler = new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                                // Success reports the server's status but an empty header map and
                                // "" body, whatever the server sent.
                                handler.success((short)statusCode, new HashMap<String, String>(), "");
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                                Crashlytics.log(Log.DEBUG, TAG, "onFailure : upload onFailure: " + error.getMessage());
                                // Only the status code is forwarded; the response bytes and the
                                // error are logged at most.
                                handler.failure((short)statusCode, "");
                            }
                        };

                        // The method is checked again here; the outer condition lets only PUT or
                        // POST reach this point.
                        if (getMethod(method) == Request.Method.PUT) {
                            client.put(urlPath, params, httpResponseHandler);
                        }
                        else if (getMethod(method) == Request.Method.POST)
                        {
                            client.post(urlPath, params, httpResponseHandler);
                        }
                    } catch (Throwable th) {
                        Crashlytics.logException(th);
                    }
                }
            });

            // True means the upload was posted to the main thread, not that it finished.
            return true;
        }
        else
        {
            // Incorrect method passed in for upload.
            Crashlytics.log(Log.DEBUG, TAG, "upload : Method not supported for upload.");
            return false;
        }
    }

    /**
     * Being static, the task holds no reference to Network. Its handler callbacks run in
     * doInBackground, off the main thread.
     */
    private static class WriteToDiskAsyncTask extends AsyncTask<Void, Long, Void> {

        private Response<ResponseBody> response;

        private NetworkResponseHandler handler;

        private File destinationFile;

        public WriteToDiskAsyncTask(Response<ResponseBody> response,
                                    NetworkResponseHandler handler,
                                    File destinationFile) {
            this.handler = handler;
            this.response = response;
            this.destinationFile = destinationFile;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The whole body is streamed to the file before any callback is made.
            boolean writtenToDisk = writeResponseBodyToDisk(response.body(), this.destinationFile);

            if (writtenToDisk) {
                HashMap<String,String> responseHeaders = new HashMap<>();
                Headers headers = this.response.headers();
                // Headers can repeat, and only the first value of each name is kept; two
                // Set-Cookie headers give a map holding only the first.
                Map<String, List<String>> multimap = headers.toMultimap();
                Iterator<Entry<String, List<String>>> entries = multimap.entrySet().iterator();
                while (entries.hasNext()) {
                    Entry<String, List<String>> entry = entries.next();
                    if (!entry.getValue().isEmpty()) {
                        responseHeaders.put(entry.getKey(),entry.getValue().get(0));
                    }
                }
                // Success carries the HTTP code of the download, for example 200, and "" as the
                // body.
                this.handler.success((short)this.response.code(), responseHeaders, "");
            } else {
                Crashlytics.log(Log.ERROR, TAG, "Failed to write file to disk.");
                // Status 0 marks a local write failure rather than a server status.
                this.handler.failure((short)0,"");
            }

            return null;
        }

        /**
         * Copies the body stream to the file in 4096-byte chunks until read returns -1. Returns
         * false on any IOException.
         */
        private boolean writeResponseBodyToDisk(ResponseBody body, File destinationFile) {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // 4096 bytes is only the chunk size; files of any length are copied by the loop.
                byte[] fileReader = new byte[4096];

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(destinationFile);
                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);
                }

                // Flushing before the true return means the data has been handed to the file
                // before the streams are closed.
                outputStream.flush();

                return true;
            } catch (IOException e) {
                Crashlytics.logException(e);
                return false;
            } finally {
                // A return in finally overrides the try's return, so an error while closing turns
                // an otherwise good write into false.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    return false;
                }
            }
        }
    }

    @Override
    public boolean download(String url,
                          HashMap<String, String> headers,
                          String fileLocation,
                          final NetworkResponseHandler handler) {

        try {
            final URL parsedUrl = new URL(url);
            // getAuthority keeps any port, so a non-default port survives the split.
            String baseUrl = String.format("%s://%s",parsedUrl.getProtocol(),parsedUrl.getAuthority());
            final File dstFile = new File(fileLocation);
            // An existing file is deleted before the request, and the result of delete is ignored.
            if (dstFile.exists()) {
                dstFile.delete();
            }

            // Set up the Retrofit client for the download
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(this.httpClient.build())
                    .build();

            // Retrofit generates the Smoke implementation; downloadFile receives the caller's
            // headers and the path with its query.
            Smoke smoke = retrofit.create(Smoke.class);

            Call<ResponseBody> call = smoke.downloadFile(headers, parsedUrl.getFile());

            // The call runs asynchronously, so download returns before any response arrives.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only 2xx responses are written; the file write is handed to
                    // WriteToDiskAsyncTask rather than done in this callback.
                    if (response.isSuccessful()) {
                        // Write the file to disk
                        new WriteToDiskAsyncTask(response, handler, dstFile).execute();
                    } else {
                        Crashlytics.log(Log.DEBUG, TAG, "Connection failed: " + response.code());
                        String errorBodyStr = "";
                        try {
                            // If the error body cannot be read, the failure is sent with "" and
                            // the exception is logged.
                            errorBodyStr = response.errorBody().string();
                        } catch (Throwable th) {
                            Crashlytics.logException(th);
                        }
                        // The HTTP status is cast to short, for example 500 stays 500.
                        handler.failure((short) response.code(), errorBodyStr);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Crashlytics.log(Log.DEBUG, TAG, t.getMessage());
                    // Transport failures with no HTTP response report status 0 and an empty body.
                    handler.failure((short) 0, "");
                }
            });

            // True means the call was enqueued; a malformed URL or an error during setup returns
            // false instead.
            return true;
        } catch(Throwable th) {
            Crashlytics.logException(th);
            return false;
        }
    }

    // Callback that writes received data to a file.
    interface WriteFileOperation {
        /**
         * Returns true when the data was written under filename; InputStreamResponseHandler maps
         * false to a failure callback.
         */
        boolean write(String filename, byte[] data);
    }
}
