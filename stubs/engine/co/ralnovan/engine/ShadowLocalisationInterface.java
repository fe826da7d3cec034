/** Part of the stand-in for the native MediaPainter library: LocalisationInterface's entry points and its English table. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.LocalisationDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Register keeps the delegate in NativeEngine, Release drops it. localisedString answers English
 * texts from a small table; an unknown key comes back as itself.
 */
@Implements(className = "co.ralnovan.generated.mediaPainter.LocalisationInterface")
public class ShadowLocalisationInterface {
    /**
     * The code's keys have the form namespace_screen_name; the table is keyed by screen_name (the
     * part after the first underscore).
     */
    private static final Map<String, String> ENGLISH = new HashMap<>();

    static {
        ENGLISH.put("storelocator_searchareabutton", "Search this area");
        ENGLISH.put("storelocator_addressCopied", "Address copied");
        ENGLISH.put("storelocator_emailCopied", "Email address copied");
        ENGLISH.put("storelocator_phoneCopied", "Phone number copied");
        ENGLISH.put("storelocator_directionsbutton", "Directions");
        ENGLISH.put("storelocator_emailbutton", "Email");
        ENGLISH.put("storelocator_callbutton", "Call");
        ENGLISH.put("storelocator_webbutton", "Website");
        ENGLISH.put("storelocator_searchhinttext", "Search by town or postcode");
        ENGLISH.put("storelocator_nostoresfound", "No stores found");
        ENGLISH.put("storelocator_filterpickertitle", "Filter stores");
        ENGLISH.put("storelocator_cancelfilterbutton", "Cancel");
        ENGLISH.put("storelocator_applyfilterbutton", "Apply");
    }

    @Implementation
    protected static void Register(LocalisationDelegate delegate) {
        NativeEngine.register(LocalisationDelegate.class, delegate);
    }

    @Implementation
    protected static void Release() {
        NativeEngine.release(LocalisationDelegate.class);
    }

    @Implementation
    protected static String localisedString(String key) {
        String text = ENGLISH.get(key.substring(key.indexOf('_') + 1));
        return text != null ? text : key;
    }
}
