/*
 * Drives a Google map for a ride: a start pin, a marker at the latest position and a red route
 * line, plus markers for ride group members. initialMap sets up the UI and the info windows, then
 * either draws the recorded route or only the current position, depending on recording status.
 * Only after that does it attach the camera listener, which copies target, bearing and zoom into
 * activity fields that restoreMapStatus later reapplies. The activity flag
 * mbMapSetToDefaultZoomLevelSuccessfully is shared state: until the camera reports the default
 * zoom, camera moves here force that zoom.
 */
package com.talnovik.panobike.map;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilLocale;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.RideGroupMember;

import java.util.ArrayList;
import java.util.Calendar;

public class GoogleStartRideMap extends GoogleMapAdapter {

    /**
     * Pin at the route's first point, or null when none is tracked.
     */
    private Marker mMarkerRideStart;
    /**
     * Marker at the latest position. endRoute and clearRoute switch it between the
     * current-location and end styles, and the info window adapter tells the states apart only by
     * its title string.
     */
    private Marker mMarkerRideLast;
    /**
     * Line through every recorded point. updateLocationAndRoute replaces it as a whole rather than
     * extending it.
     */
    private Polyline mPolylineRoute;

    /**
     * Mirrors every camera change into activity fields so restoreMapStatus can rebuild the same
     * view later.
     */
    private GoogleMap.OnCameraChangeListener mapOnCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition camPosition) {
            mActivity.mMapCameraLat = camPosition.target.latitude;
            mActivity.mMapCameraLng = camPosition.target.longitude;
            mActivity.mfMapBearing = camPosition.bearing;
            mActivity.mfMapZoom = camPosition.zoom;
            // The flag latches: it turns true the first time the zoom equals the default (16.0f,
            // compared exactly as a float), and nothing here resets it. While it is false,
            // updateCurrentLocation and rotateMapInDegree force the default zoom.
            if (!mActivity.mbMapSetToDefaultZoomLevelSuccessfully){
                if (camPosition.zoom == MapConst.MAP_ZOOM_LEVEL_DEFAULT){
                    mActivity.mbMapSetToDefaultZoomLevelSuccessfully = true;
                }
            }
        }
    };

    public GoogleStartRideMap(App app, ActivityMain activity, OnMapCallback onMapCallback) {
        super(app, activity, onMapCallback);
    }

    /**
     * Removes the three overlays this class owns and nulls their fields, so later calls do not
     * restyle or remove objects that are already gone. Then it lets the base class clear its own
     * state.
     */
    @Override
    public void clear(){

        if ( mMarkerRideStart != null ) {
            mMarkerRideStart.remove(); // Remove existing start point marker
            mMarkerRideStart = null;
        }

        if ( mMarkerRideLast != null ) {
            mMarkerRideLast.remove(); // Remove existing end point marker
            mMarkerRideLast = null;
        }

        if ( mPolylineRoute != null ) {
            mPolylineRoute.remove();
            mPolylineRoute = null;
        }

        super.clear();

    }

    @Override
    public void initialMap(){

        super.initialMap();

        if ( mMap != null ) {

            updateMapType(mActivity.miMapType);

            // The map's own location dot is off because setEndPoint draws the position with its
            // own marker.
            mMap.setMyLocationEnabled(false);

            UiSettings mapUi = mMap.getUiSettings();

            mapUi.setMyLocationButtonEnabled(true);
            mapUi.setZoomControlsEnabled(false);                // 关闭/隐藏 zoom controls
            mapUi.setCompassEnabled(false);                     // 关闭/隐藏 指南针

            // sets a custom adapter for the info window.
            mMap.setInfoWindowAdapter( new GoogleMap.InfoWindowAdapter() {

                // This defines the content of the infowindow
                @Override
                public View getInfoContents(Marker marker) {

                    return null;
                }

                // This changes the frame of the infowindow
                @Override
                public View getInfoWindow(Marker marker) {

                    // A new view is inflated each time a window opens. Because this method returns
                    // a non-null view, it replaces the whole frame, and getInfoContents is not
                    // used.
                    View v = mActivity.getLayoutInflater().inflate(R.layout.map_marker_info_window, null);

                    TextView txtMsg = (TextView) v.findViewById(R.id.txtMsg);
                    TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
                    TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
                    TextView txtAddr = (TextView) v.findViewById(R.id.txtAddress);

                    Calendar cal;

                    // The title decides the content. Start and end titles show the ride's start or
                    // end time and the trip title. A title containing "/" is split. Any other
                    // title, including the current-location one, shows the current-location time
                    // and address.
                    String title = marker.getTitle();

                    txtMsg.setText(title);

                    if (title.equals(mActivity.getString(R.string.fragment_start_ride_map_route_start)) ) {

                        cal = mApp.getCalendarRideStart();

                        // With a null calendar, the time and date views keep whatever text the
                        // layout gives them.
                        if ( cal != null ){
                            txtTime.setText(UtilLocale.calToString(cal, UtilLocale.DateFmt.HM));
                            txtDate.setText(UtilLocale.calToString(cal, UtilLocale.DateFmt.YMD));
                        }

                        txtAddr.setText(mApp.getTripTitle());

                    }

                    else if (title.equals(mActivity.getString(R.string.fragment_start_ride_map_route_end)) ) {

                        cal = mApp.getCalendarRideEnd();

                        if ( cal != null ){
                            txtTime.setText(UtilLocale.calToString(cal, UtilLocale.DateFmt.HM));
                            txtDate.setText(UtilLocale.calToString(cal, UtilLocale.DateFmt.YMD));
                        }

                        txtAddr.setText(mApp.getTripTitle());

                    }

                    else if ( title.contains("/") ){
                        // The split happens at the first "/". For example, "A/12:30" shows "A" as
                        // the message and "12:30" as the time, and any further slashes stay in the
                        // time part. Date and address are hidden for these markers.
                        int iSeparatorPos =  title.indexOf("/");
                        txtMsg.setText(title.substring(0, iSeparatorPos));
                        txtTime.setText(title.substring(iSeparatorPos+1));
                        txtDate.setVisibility(View.GONE);
                        txtAddr.setVisibility(View.GONE);
                    }

                    else{ // title == current location

                        cal = mApp.getCalendarRideCurrentLocation();

                        if ( cal != null ){
                            txtTime.setText(UtilLocale.calToString(cal, UtilLocale.DateFmt.HM));
                            txtDate.setText(UtilLocale.calToString(cal, UtilLocale.DateFmt.YMD));
                        }

                        txtAddr.setText(mApp.getAddressRideCurrentLocation());

                    }

                    return v;
                }
            });


            // Sets a callback that's invoked when the info window is tapped.
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                                  @Override
                                                  public void onInfoWindowClick(Marker marker) {
                                                      // Tapping the window only closes it.
                                                      marker.hideInfoWindow();
                                                  }
                                              }
            );

            // While recording, the full route is redrawn. Otherwise every overlay is wiped and
            // only the current-location marker is placed at the activity's last coordinates, with
            // the default zoom.
            if ( mApp.getRecordingStatus() == App.RIDE_RECORDING_STATUS.RECORDING ){
                updateLocationAndRoute(); // Show current position and route to it.
            }
            else{
                mMap.clear();
                updateCurrentLocation( mActivity.mdCurrentLat, mActivity.mdCurrentLng, true); // Just show current location
            }

            // Camera changes are tracked only once map initialization is finished.
            mMap.setOnCameraChangeListener(mapOnCameraChangeListener);

        }

    }


    /**
     * mMap.clear removes every overlay, including group member markers, so the start and current
     * markers are rebuilt from the trip list on each call. For example, a 3-point list puts the
     * start pin at index 0, the current marker at index 2, and a line through all 3 points.
     */
    @Override
    public void updateLocationAndRoute(){

        if (mMap != null) mMap.clear();

        ArrayList<LatLng> listLatLng = mApp.getCurrentTripLatLngList();

        // A null or empty list leaves the map blank after the clear, and nothing is drawn before
        // the map is ready. The first point is the start and the last is the current position. The
        // camera pans to the last point without changing zoom.
        if ( mMap != null && listLatLng != null && listLatLng.size() != 0 )
        {
            LatLng latLngStart = listLatLng.get(0);
            LatLng latLngCurrent = listLatLng.get(listLatLng.size() - 1);

            setStartPoint(latLngStart.latitude, latLngStart.longitude);
            setEndPoint(latLngCurrent.latitude, latLngCurrent.longitude);

            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLngCurrent));

            if ( mPolylineRoute != null ) mPolylineRoute.remove();

            mPolylineRoute = mMap.addPolyline( new PolylineOptions()
                    .width( MapConst.ROUTE_WIDTH )
                    .color( MapConst.ROUTE_COLOR ) );

            mPolylineRoute.setPoints(listLatLng);
        }
    }


    /**
     * Only the current marker moves; the start pin and the route stay as they are. The camera
     * animates to the default zoom when the caller asks for it or when that zoom has not yet been
     * confirmed. Otherwise it pans instantly and keeps the user's zoom.
     */
    @Override
    public void updateCurrentLocation( double dLatitude, double dLongitude, boolean bUseDefaultMapZoom )
    {
        if (mMap == null) {
            UtilDBG.e("map is null.");
        } else {
            UtilDBG.d("map is NOT null.");

            if ( mMarkerRideLast != null)
                mMarkerRideLast.remove(); // Remove existing end point marker

            setEndPoint(dLatitude, dLongitude);

            if (bUseDefaultMapZoom || !mActivity.mbMapSetToDefaultZoomLevelSuccessfully){
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(dLatitude, dLongitude), MapConst.MAP_ZOOM_LEVEL_DEFAULT));
            }
            else {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(
                        new LatLng(dLatitude, dLongitude)));
            }
        }
    }


    /**
     * Adds a new marker on every call without removing the previous one, so callers clear the map
     * first. It needs a non-null mMap; the callers in this class check for that before calling.
     */
    @Override
    public void setStartPoint( double dLatitude, double dLongitude ){

        mMarkerRideStart = mMap.addMarker( new MarkerOptions()
                .position( new LatLng( dLatitude, dLongitude ) )
                .title(mActivity.getString(R.string.fragment_start_ride_map_route_start))
                .icon( BitmapDescriptorFactory.fromResource(R.drawable.pin_red) )
        );

    }

    /**
     * Its title is the one the info window adapter treats as current location. Each call adds a
     * marker, which is why updateCurrentLocation removes the old one first.
     */
    @Override
    public void setEndPoint( double dLatitude, double dLongitude ){

        // Anchor is set to the center of the "user location" icon.
        mMarkerRideLast = mMap.addMarker( new MarkerOptions()
                .position( new LatLng( dLatitude, dLongitude ) )
                .title(mActivity.getString(R.string.fragment_start_ride_map_route_current_location))
                .icon( BitmapDescriptorFactory.fromResource(R.drawable.fragment_start_ride_map_user_location) )
                .anchor(0.5f, 0.5f)
        );

    }

    /**
     * Restyles the current marker as the ride end: the end title makes its info window show the
     * end time, and its icon becomes a blue pin. With no current marker, nothing happens, and the
     * end address is not recorded either.
     */
    @Override
    public void endRoute(){

        if ( mMarkerRideLast != null ){

            // When ride's END, the latest address of current location is
            // set as ride's end address.
            mApp.setAddressRideEnd( mApp.getAddressRideCurrentLocation() );

            mMarkerRideLast.setTitle(mActivity.getString(R.string.fragment_start_ride_map_route_end));
            mMarkerRideLast.setIcon( BitmapDescriptorFactory.fromResource(R.drawable.pin_blue) );

        }

    }

    /**
     * Undoes endRoute's restyling and keeps the last marker where it is, but drops the start pin
     * and the route line.
     */
    @Override
    public void clearRoute(){

        // Restore marker for "current location" back to its original icon.
        if (mMarkerRideLast != null){
            mMarkerRideLast.setTitle(mActivity.getString(R.string.fragment_start_ride_map_route_current_location));
            mMarkerRideLast.setIcon( BitmapDescriptorFactory.fromResource(R.drawable.fragment_start_ride_map_user_location) );
        }

        if (mMarkerRideStart != null) {
            mMarkerRideStart.remove();
            mMarkerRideStart = null;
        }

        if (mPolylineRoute != null) {
            mPolylineRoute.remove();
            mPolylineRoute = null;
        }

    }

    /**
     * Reapplies the map type and the camera that the listener captured. The camera move is skipped
     * when either saved coordinate equals -1.0.
     */
    @Override
    public void restoreMapStatus(){

        if ( mMap != null ){

            updateMapType(mActivity.miMapType);

            if ( mActivity.mMapCameraLat != -1.0 &&
                    mActivity.mMapCameraLng != -1.0 ) {

                CameraUpdate camUpdate = CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(new LatLng(mActivity.mMapCameraLat,mActivity.mMapCameraLng))
                                .bearing(mActivity.mfMapBearing)
                                .zoom(mActivity.mfMapZoom)
                                .build());

                mMap.moveCamera(camUpdate);
            }

        }

    }

    /**
     * The marker reference lives on the member object, so repeated calls leave one marker per
     * member. With no map, the new position is dropped.
     */
    @Override
    public void updateRideGroupMemberMarker(RideGroupMember member, double dLat, double dLng) {
        if (mMap != null) {
            // The member's marker is drawn again at each new position.
            if (member.mMarkerMemberPosition != null) {
                member.mMarkerMemberPosition.remove();
            }
            member.mMarkerMemberPosition = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(dLat, dLng)).title(member.msMemberName));
        }
    }

    /**
     * Turns the camera to the given bearing around the current marker. For example, dDegree 90.0
     * becomes bearing 90f, which puts east at the top. The current zoom is kept once the default
     * zoom has been confirmed; before that, the default zoom is forced. With no current marker,
     * the camera does not move.
     */
    @Override
    public void rotateMapInDegree( double dDegree ){

        CameraUpdate camUpdate;

        if ( mMarkerRideLast != null ){

            if (mActivity.mbMapSetToDefaultZoomLevelSuccessfully){
                camUpdate = CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target( mMarkerRideLast.getPosition() )
                                .bearing( (float)dDegree )
                                .zoom( mMap.getCameraPosition().zoom )
                                .build());
            }
            else{
                camUpdate = CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target( mMarkerRideLast.getPosition() )
                                .bearing( (float)dDegree )
                                .zoom( MapConst.MAP_ZOOM_LEVEL_DEFAULT )
                                .build());
            }

            mMap.moveCamera(camUpdate);

        }

    }

}
