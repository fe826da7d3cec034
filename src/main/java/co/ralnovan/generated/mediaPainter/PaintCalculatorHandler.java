package co.ralnovan.generated.mediaPainter;

/**
 * Answers one paint calculation; implemented by the native library.
 */
public abstract class PaintCalculatorHandler {
}
