/*
 * Receives location fixes (latitude, longitude, altitude) and resolved address text.
 */
package com.talnovik.panobike.map;

public interface PanoLocationListener {
    public void onLocationChanged(double latitude, double longitude, double altitude);
    public void onAddressGot(String address);
}
