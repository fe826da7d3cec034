/*
 * Static native calls: Register takes a SurveyDelegate, and Release takes nothing.
 */
package co.ralnovan.generated.mediaPainter;

public abstract class SurveyInterface {
    // abstract class static method
    public static native void Register(SurveyDelegate delegate);

    public static native void Release();
}
