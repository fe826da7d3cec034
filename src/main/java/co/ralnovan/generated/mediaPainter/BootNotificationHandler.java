/*
 * Abstract boot callbacks: two completions that each take an error string, and progress as a byte
 * with a message.
 */
package co.ralnovan.generated.mediaPainter;

/**
 * Receives the boot callbacks of MediaPainterInterface.inititalise.
 */
public abstract class BootNotificationHandler {
    public abstract void businessObjectsInitComplete(String err);

    public abstract void userInterfaceCreateComplete(String err);

    public abstract void updateProgress(byte completion, String message);
}
