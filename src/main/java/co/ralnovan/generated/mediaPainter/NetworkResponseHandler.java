package co.ralnovan.generated.mediaPainter;

import java.util.HashMap;

/**
 * Answers one network call; implemented by the native library.
 */
public abstract class NetworkResponseHandler {
    public abstract void success(short statusCode, HashMap<String, String> headers, String body);

    public abstract void failure(short statusCode, String body);
}
