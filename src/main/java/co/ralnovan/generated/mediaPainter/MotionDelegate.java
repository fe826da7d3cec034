package co.ralnovan.generated.mediaPainter;

import java.util.ArrayList;

/**
 * Implementations are passed to MotionInterface.Register, which returns the interface instance.
 */
public abstract class MotionDelegate {
    public abstract void start();

    public abstract void stop();

    public abstract ArrayList<Float> getDeviceAttitude();
}
