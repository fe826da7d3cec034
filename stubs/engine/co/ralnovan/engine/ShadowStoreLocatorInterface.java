/** Part of the stand-in for the native MediaPainter library: StoreLocatorInterface's entry point. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.StoreLocatorDelegate;
import co.ralnovan.generated.mediaPainter.StoreLocatorInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Create keeps the delegate in NativeEngine and answers a StoreLocatorStandIn.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.StoreLocatorInterface")
public class ShadowStoreLocatorInterface {
    @Implementation
    protected static StoreLocatorInterface Create(StoreLocatorDelegate delegate) {
        NativeEngine.register(StoreLocatorDelegate.class, delegate);
        return NativeEngine.created(new StoreLocatorStandIn());
    }
}
