/*
 * Orientations passed to MotionInterface.applyOrientation; UNKNOWN comes first, with ordinal zero.
 */
package co.ralnovan.generated.mediaPainter;

public enum DeviceOrientation {
    UNKNOWN,
    PORTRAIT,
    PORTRAITUPSIDEDOWN,
    LANDSCAPELEFT,
    LANDSCAPERIGHT;
}
