/** Part of the stand-in for the native MediaPainter library: DeepLinkInterface's entry point. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.DeepLinkInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Create answers a DeepLinkStandIn, which records the URLs it is given.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.DeepLinkInterface")
public class ShadowDeepLinkInterface {
    @Implementation
    protected static DeepLinkInterface Create() {
        return NativeEngine.created(new DeepLinkStandIn());
    }
}
