/** Part of the stand-in for the native MediaPainter library: the deep link handler DeepLinkInterface.Create returns. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.DeepLinkInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records each URL it is asked to open (the library would open it), in order.
 */
public class DeepLinkStandIn extends DeepLinkInterface {
    public final List<String> urls = new CopyOnWriteArrayList<>();

    @Override
    public void handleVisualiserURL(String url) {
        urls.add(url);
    }
}
