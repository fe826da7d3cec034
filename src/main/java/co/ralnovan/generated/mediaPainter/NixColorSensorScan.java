package co.ralnovan.generated.mediaPainter;

/**
 * Follows one colour scan; implemented by the native library.
 */
public abstract class NixColorSensorScan {
    public abstract void onColourSample(NixColorSensorSample sample);

    public abstract void onCancelled(boolean timedOut);
}
