/*
 * Holds permission name strings as constants grouped in a nested class named permission.
 */
package fr.elnobex.naturapass;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "fr.jaldalia.semprita.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "fr.jaldalia.semprita.MAPS_RECEIVE";
    }
}
