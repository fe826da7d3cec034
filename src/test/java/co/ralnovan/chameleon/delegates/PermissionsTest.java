/*
 * Checks that the permissions delegate treats every AuthorisedService as AUTHORISED and never
 * prompts, and that gotoSettings opens nothing. After the loop and an idle, the activity has
 * neither requested a permission nor started an activity.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.AuthorisationStatus;
import co.ralnovan.generated.mediaPainter.AuthorisedService;
import co.ralnovan.generated.mediaPainter.PermissionsDelegate;
import co.ralnovan.generated.mediaPainter.PermissionsHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test
    public void everyServiceIsAuthorisedAndNothingIsAsked() {
        MainActivity activity = AppRun.start();
        PermissionsDelegate permissions = AppRun.delegate(PermissionsDelegate.class);

        for (AuthorisedService service : AuthorisedService.values()) {
            assertEquals(AuthorisationStatus.AUTHORISED, permissions.authorisationStatus(service));
            // The handler overrides nothing. This false result, together with the null last
            // requested permission below, shows that no prompt was shown.
            assertFalse(permissions.promptForPermission(service, new PermissionsHandler() { }));
        }
        permissions.gotoSettings();
        AppRun.idle();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
