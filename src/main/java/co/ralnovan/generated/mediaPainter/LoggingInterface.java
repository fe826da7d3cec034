package co.ralnovan.generated.mediaPainter;

public abstract class LoggingInterface {
    // abstract class static method
    public static native void Register(LoggingDelegate delegate);
}
