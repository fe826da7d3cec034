/*
 * Abstract sensor control an app supplies; discovery and reconnection report through the given
 * NixColorSensorDiscovery, while stopDiscovery and disconnect take no callback.
 */
package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to NixColorSensorInterface.Register.
 */
public abstract class NixColorSensorDelegate {
    public abstract void reconnectLastKnown(NixColorSensorDiscovery discovery);

    public abstract void startDiscovery(NixColorSensorDiscovery discovery);

    public abstract void stopDiscovery();

    public abstract void disconnect();
}
