package co.ralnovan.generated.mediaPainter;

/**
 * A connected colour sensor, handed to NixColorSensorDiscovery.onDiscovered.
 */
public abstract class NixColorSensorDevice {
    public abstract void startColourScan(NixColorSensorScan scan);

    public abstract int getPercentageBattery();
}
