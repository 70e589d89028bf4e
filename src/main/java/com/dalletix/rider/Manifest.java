/*
 * Holds the app's custom permission names as string constants for code to reference.
 */
package com.dalletix.rider;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.dalletix.rider.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.dalletix.rider.permission.MAPS_RECEIVE";

    }

}
