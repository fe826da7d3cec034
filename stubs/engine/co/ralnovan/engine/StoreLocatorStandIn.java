/** Part of the stand-in for the native MediaPainter library: the store locator StoreLocatorInterface.Create returns. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.StoreLocatorInterface;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the hideMap calls it receives.
 */
public class StoreLocatorStandIn extends StoreLocatorInterface {
    private final AtomicInteger hideMapCalls = new AtomicInteger();

    @Override
    public void hideMap() {
        hideMapCalls.incrementAndGet();
    }

    public int getHideMapCount() {
        return hideMapCalls.get();
    }
}
