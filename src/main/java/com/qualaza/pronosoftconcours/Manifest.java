/*
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
package com.qualaza.pronosoftconcours;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.qualaza.pronosoftconcours.permission.C2D_MESSAGE";
    }
}
