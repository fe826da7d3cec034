/** Part of the stand-in for the native MediaPainter library: ConfigurationInterface's entry point. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.ConfigurationInterface;
import co.ralnovan.generated.mediaPainter.VisualisationMode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Create answers a ConfigurationStandIn read from the file at path.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.ConfigurationInterface")
public class ShadowConfigurationInterface {
    @Implementation
    protected static ConfigurationInterface Create(String path, String countryCode, VisualisationMode mode) {
        return NativeEngine.created(new ConfigurationStandIn(path, countryCode, mode));
    }
}
