/*
 * Holds the app's custom Maps receive permission name as a constant.
 */
package com.talnovik.panobike;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.talnovik.panobike.permission.MAPS_RECEIVE";
    }
}
