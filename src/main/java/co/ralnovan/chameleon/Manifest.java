/*
 * Holds a custom permission name as a string constant for code.
 */
package co.ralnovan.chameleon;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE ="com.akzonobel.tn.astral.permission.MAPS_RECEIVE";
    }
}
