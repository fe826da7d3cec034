/** Part of the stand-in for the native MediaPainter library: TypefaceInterface's entry points. */
package co.ralnovan.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Names the DejaVu Sans fonts that ship in the app's assets (fonts/); both faces are of the family
 * "DejaVu Sans".
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.TypefaceInterface")
public class ShadowTypefaceInterface {
    @Implementation
    protected static String getRegularFontFile() {
        return "fonts/DejaVuSans.ttf";
    }

    @Implementation
    protected static String getRegularFontName() {
        return "DejaVu Sans";
    }

    @Implementation
    protected static String getBoldFontFile() {
        return "fonts/DejaVuSans-Bold.ttf";
    }

    @Implementation
    protected static String getBoldFontName() {
        return "DejaVu Sans";
    }
}
