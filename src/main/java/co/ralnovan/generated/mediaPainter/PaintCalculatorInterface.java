/*
 * Static native calls: Register hands a PaintCalculatorDelegate to native code, and Release takes
 * nothing.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class PaintCalculatorInterface {
    // abstract class static method
    public static native void Register(PaintCalculatorDelegate delegate);

    public static native void Release();
}
