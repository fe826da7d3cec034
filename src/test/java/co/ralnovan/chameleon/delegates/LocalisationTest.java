/*
 * Checks that the localisation delegate names a language in that language itself and falls back to
 * the code when it has no name for it.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.generated.mediaPainter.LocalisationDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalisationTest {

    @Test
    public void languageNamesAreGivenInTheirOwnLanguage() {
        AppRun.start();
        LocalisationDelegate localisation = AppRun.delegate(LocalisationDelegate.class);

        assertEquals("français", localisation.getLanguageName("fr"));
        assertEquals("Deutsch", localisation.getLanguageName("de"));
        // An unknown code comes back unchanged as its own name.
        assertEquals("qq", localisation.getLanguageName("qq"));
    }
}
