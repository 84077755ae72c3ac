/*
 * Holds two custom permission names as string constants in a nested permission class.
 */
package com.dalvabex.kijek;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalvabex.kijek.permission.C2D_MESSAGE";
        public static final String MAPS_RECIEVE = "com.dalvabex.kijek.permission.MAPS_RECIEVE";
    }
}
