package co.ralnovan.generated.mediaPainter;

/**
 * Manages the native content files under the given root folder.
 */
public abstract class ContentFileManagerInterface {
    // abstract class static method
    public static native ContentFileManagerInterface Create(String rootPath);
}
