// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.utils;

import android.os.Handler;
import android.os.Looper;

import com.adyen.core.interfaces.HttpResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** HTTP POST on a background thread, answering on the main looper. */
public final class AsyncHttpClient {
    private AsyncHttpClient() {
    }

    /** Posts body (UTF-8) to url with headers; a 2xx answer goes to onSuccess, anything else to onFailure. */
    public static void post(final String url, final Map<String, String> headers, final String body, final HttpResponseCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final byte[] response = postNow(url, headers, body);
                main.post(() -> callback.onSuccess(response));
            } catch (final IOException | RuntimeException e) {
                main.post(() -> callback.onFailure(e));
            }
        }, "AsyncHttpClient").start();
    }

    private static byte[] postNow(String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    response.write(buffer, 0, n);
                }
                return response.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
