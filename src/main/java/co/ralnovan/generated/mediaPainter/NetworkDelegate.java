/*
 * Abstract network layer an app supplies: it reports the connection type and runs requests,
 * uploads and downloads, answering each one through the NetworkResponseHandler it is given.
 */
package co.ralnovan.generated.mediaPainter;

import java.util.HashMap;

/**
 * Implementations are passed to NetworkInterface.Register.
 */
public abstract class NetworkDelegate {
    public abstract ConnectionType getConnectionType();

    public abstract boolean request(String method, String url, HashMap<String, String> headers, String body, NetworkResponseHandler handler);

    public abstract boolean upload(String method, String url, HashMap<String, String> headers, String fileLocation, NetworkResponseHandler handler);

    public abstract boolean download(String url, HashMap<String, String> headers, String fileLocation, NetworkResponseHandler handler);
}
