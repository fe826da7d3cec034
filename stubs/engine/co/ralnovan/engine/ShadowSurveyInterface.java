/** Part of the stand-in for the native MediaPainter library: SurveyInterface's entry points. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.SurveyDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Register keeps the delegate in NativeEngine, Release drops it.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.SurveyInterface")
public class ShadowSurveyInterface {
    @Implementation
    protected static void Register(SurveyDelegate delegate) {
        NativeEngine.register(SurveyDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(SurveyDelegate.class);
    }
}
