/*
 * Registers with LocalisationInterface and answers language-name queries by naming each language
 * in that language itself.
 */
package co.ralnovan.chameleon.delegates;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.generated.mediaPainter.LocalisationDelegate;
import co.ralnovan.generated.mediaPainter.LocalisationInterface;

import java.util.Locale;

public class Localisation extends LocalisationDelegate {

    public Localisation(IMediaPainterActivity mainActivity) {
        LocalisationInterface.Register(this);
    }
    public void updateActivity(IMediaPainterActivity mainActivity) {
    }
    public void terminate() {
        LocalisationInterface.Release();
    }
    @Override
    public String getLanguageName(String code) {
        Locale locale = new Locale(code);
        // For code "de" this gives "Deutsch", since the locale describes its own language.
        return locale.getDisplayLanguage(locale);
    }
}
