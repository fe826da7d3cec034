/*
 * Caches typefaces loaded from asset files by file name, holding them weakly so an unused typeface
 * can be collected and then reloaded on the next request.
 */
package co.ralnovan.chameleon.delegates;

import android.app.Activity;
import android.graphics.Typeface;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FontManager{
    /**
     * Keys are asset file names; entries whose typeface has been collected stay in the map until
     * the next load for that name overwrites them.
     */
    static HashMap<String, WeakReference<Typeface>>   loadedFonts = new HashMap<String, WeakReference<Typeface>>();

    /**
     * Get font by asset file name, reusing a cached typeface while it is still alive
     */
    public static Typeface getFont(String filename, Activity activity) {
        Typeface font;
        WeakReference<Typeface>   fontReference = loadedFonts.get(filename);
        if(fontReference!=null&&fontReference.get()!=null) {
            font = fontReference.get();
        }
        else {
            font = Typeface.createFromAsset(activity.getAssets(), filename);
            loadedFonts.put(filename, new WeakReference<Typeface>(font));
        }
        return font;
    }

}
