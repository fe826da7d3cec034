/** Part of the stand-in for the native MediaPainter library: the painter core MediaPainterInterface.Create returns. */
package co.ralnovan.engine;

import android.os.Handler;
import android.os.Looper;

import co.ralnovan.generated.mediaPainter.BootNotificationHandler;
import co.ralnovan.generated.mediaPainter.MediaPainterInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * inititalise posts a boot to the main looper: four progress steps, then
 * businessObjectsInitComplete("") and userInterfaceCreateComplete(""). Each callback is recorded in
 * sent just before it is made. After terminate, steps still pending do nothing.
 */
public class MediaPainterStandIn extends MediaPainterInterface {
    private static final byte[] STEPS = {25, 50, 75, 100};
    private static final String[] MESSAGES = {
            "Loading configuration", "Loading content", "Creating user interface", "Ready"};

    public final List<NativeCall> sent = new CopyOnWriteArrayList<>();
    private volatile boolean terminated;

    @Override
    public void inititalise(final BootNotificationHandler handler) {
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = 0; i < STEPS.length; i++) {
            final byte completion = STEPS[i];
            final String message = MESSAGES[i];
            main.post(() -> {
                if (send("updateProgress", completion, message)) {
                    handler.updateProgress(completion, message);
                }
            });
        }
        main.post(() -> {
            if (send("businessObjectsInitComplete", "")) {
                handler.businessObjectsInitComplete("");
            }
        });
        main.post(() -> {
            if (send("userInterfaceCreateComplete", "")) {
                handler.userInterfaceCreateComplete("");
            }
        });
    }

    /** Records the callback about to be made; false once terminated. */
    private boolean send(String method, Object... args) {
        if (terminated) return false;
        sent.add(new NativeCall(method, args));
        return true;
    }

    @Override
    public void terminate() {
        terminated = true;
    }

    public boolean isTerminated() {
        return terminated;
    }
}
