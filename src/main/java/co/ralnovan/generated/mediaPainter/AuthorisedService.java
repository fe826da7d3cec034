/*
 * Enumerates the two service values, CAMERA and LOCATION, in declaration order.
 */
package co.ralnovan.generated.mediaPainter;

public enum AuthorisedService {
    CAMERA,
    LOCATION;
}
