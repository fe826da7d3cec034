/*
 * Registers a permissions delegate with the generated interface that reports every service as
 * authorised, never prompts and does nothing when asked to open settings; terminate() releases the
 * registration.
 */
package co.ralnovan.chameleon.delegates;

import co.ralnovan.generated.mediaPainter.AuthorisationStatus;
import co.ralnovan.generated.mediaPainter.AuthorisedService;
import co.ralnovan.generated.mediaPainter.PermissionsDelegate;
import co.ralnovan.generated.mediaPainter.PermissionsHandler;
import co.ralnovan.generated.mediaPainter.PermissionsInterface;

public class Permissions extends PermissionsDelegate {
    private static final String TAG = "PermissionsDelegate";

    public Permissions() {
        PermissionsInterface.Register(this);
    }

    public void terminate() {
        PermissionsInterface.Release();
    }

    @Override
    public AuthorisationStatus authorisationStatus(AuthorisedService service) {
        return AuthorisationStatus.AUTHORISED;
    }

    @Override
    public boolean promptForPermission(AuthorisedService service, PermissionsHandler handler) {
        // Returns false without using the handler, so no response ever reaches it.
        return false;
    }

    @Override
    public void gotoSettings() {
    }
}
