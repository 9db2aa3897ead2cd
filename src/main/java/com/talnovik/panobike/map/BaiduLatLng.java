/*
 * Holds one Baidu LatLng, built from raw degrees or from a Google Maps LatLng whose latitude and
 * longitude are copied unchanged, with no coordinate conversion.
 */
package com.talnovik.panobike.map;

import com.baidu.mapapi.model.LatLng;

public class BaiduLatLng {

    private LatLng mLatLng;

    public BaiduLatLng(com.google.android.gms.maps.model.LatLng latlng) {
        mLatLng = new LatLng(latlng.latitude, latlng.longitude);
    }

    public BaiduLatLng(double dLat, double dLng) {
        mLatLng = new LatLng(dLat, dLng);
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public double getLat() {
        return mLatLng.latitude;
    }

    public double getLng() {
        return mLatLng.longitude;
    }
}
