package co.ralnovan.chameleon;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a test's HTTP on the machine: loopback URLs connect directly, any other host (the SDKs'
 * fixed https hosts) is sent to a closed loopback port, so its request fails at once without a DNS
 * look-up. Records the URLs that were not let through.
 */
public final class LoopbackOnly extends ProxySelector {
    public final List<String> refused = new CopyOnWriteArrayList<>();
    private final ProxySelector previous = ProxySelector.getDefault();
    private final Proxy closedPort;

    private LoopbackOnly() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        closedPort = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Becomes the default selector until {@link #uninstall()}. */
    public static LoopbackOnly install() throws IOException {
        LoopbackOnly selector = new LoopbackOnly();
        ProxySelector.setDefault(selector);
        return selector;
    }

    public void uninstall() {
        ProxySelector.setDefault(previous);
    }

    @Override
    public List<Proxy> select(URI uri) {
        String host = uri.getHost();
        if ("localhost".equals(host) || "127.0.0.1".equals(host)) {
            return Collections.singletonList(Proxy.NO_PROXY);
        }
        refused.add(uri.toString());
        return Collections.singletonList(closedPort);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
    }
}
