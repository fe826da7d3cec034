package co.ralnovan.generated.mediaPainter;

/**
 * Follows one sensor discovery; implemented by the native library.
 */
public abstract class NixColorSensorDiscovery {
    public abstract void onStartedDiscovery();

    public abstract void onStoppedDiscovery(NixColorSensorDiscoveryError error);

    public abstract void onDiscovered(NixColorSensorDevice device);
}
