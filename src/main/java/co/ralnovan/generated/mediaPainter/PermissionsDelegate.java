/*
 * Declares abstract permission callbacks keyed by AuthorisedService. authorisationStatus returns a
 * status, promptForPermission gets a PermissionsHandler for the reply, and gotoSettings takes
 * nothing.
 */
package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to PermissionsInterface.Register.
 */
public abstract class PermissionsDelegate {
    public abstract AuthorisationStatus authorisationStatus(AuthorisedService service);

    public abstract boolean promptForPermission(AuthorisedService service, PermissionsHandler handler);

    public abstract void gotoSettings();
}
