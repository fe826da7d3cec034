/** Part of the stand-in for the native MediaPainter library: the motion interface MotionInterface.Register returns. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.DeviceOrientation;
import co.ralnovan.generated.mediaPainter.MotionInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records each orientation applied, in order.
 */
public class MotionStandIn extends MotionInterface {
    public final List<DeviceOrientation> orientations = new CopyOnWriteArrayList<>();

    @Override
    public void applyOrientation(DeviceOrientation orientation) {
        orientations.add(orientation);
    }
}
