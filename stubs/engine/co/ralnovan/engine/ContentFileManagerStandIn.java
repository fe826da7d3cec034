/** Part of the stand-in for the native MediaPainter library: the content file manager ContentFileManagerInterface.Create returns. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.ContentFileManagerInterface;

/**
 * Keeps the root folder it was created with.
 */
public class ContentFileManagerStandIn extends ContentFileManagerInterface {
    public final String rootPath;

    ContentFileManagerStandIn(String rootPath) {
        this.rootPath = rootPath;
    }
}
