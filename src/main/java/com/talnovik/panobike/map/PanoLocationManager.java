/*
 * Starts, stops and releases location updates, takes the listener that receives them, and titles
 * ride data from a start coordinate.
 */
package com.talnovik.panobike.map;

public interface PanoLocationManager {

    public void startLocationUpdate();

    public void stopLocationUpdate();

    public void release();

    public void setLocationListener(PanoLocationListener listener);

    public void setRideDataTitleByStartAddress(double lat, double lon);

}
