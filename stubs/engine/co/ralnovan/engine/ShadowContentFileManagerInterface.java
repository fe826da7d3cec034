/** Part of the stand-in for the native MediaPainter library: ContentFileManagerInterface's entry point. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.ContentFileManagerInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Create answers a ContentFileManagerStandIn keeping rootPath.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.ContentFileManagerInterface")
public class ShadowContentFileManagerInterface {
    @Implementation
    protected static ContentFileManagerInterface Create(String rootPath) {
        return NativeEngine.created(new ContentFileManagerStandIn(rootPath));
    }
}
