/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.bradalin.bubblingpro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.bradalin.bubblingpro.permission.C2D_MESSAGE";
    }
}
