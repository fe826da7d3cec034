/*
 * Declares two abstract callbacks: calculate, which is given a PaintCalculatorHandler for its
 * answer, and isSupported, which returns a flag.
 */
package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to PaintCalculatorInterface.Register.
 */
public abstract class PaintCalculatorDelegate {
    public abstract void calculate(PaintCalculatorHandler handler);

    public abstract boolean isSupported();
}
