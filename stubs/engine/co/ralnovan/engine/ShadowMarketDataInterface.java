/** Part of the stand-in for the native MediaPainter library: MarketDataInterface's entry point. */
package co.ralnovan.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Names the stores data file; it ships in the app's assets under this path.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.MarketDataInterface")
public class ShadowMarketDataInterface {
    @Implementation
    protected static String getStoresCacheFilePath() {
        return "stores/stores.json";
    }
}
