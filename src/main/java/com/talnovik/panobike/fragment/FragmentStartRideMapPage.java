/*
 * Shows the map page of the ride screen: a Google or Baidu map, a live data panel for heart rate,
 * speed and distance, a map type spinner, a navigation toggle and two edge buttons that page the
 * surrounding pager. onActivityCreated registers the page with the app's ride data callbacks and
 * the activity's map callbacks, builds the map and wires the views, and onDestroyView undoes that.
 * Ride data events refresh the panel from the app's current ride view data, and map events are
 * passed on to the map adapter. The chosen map type and navigation flag live on the activity, so
 * they outlast this page's views.
 */
package com.talnovik.panobike.fragment;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.R;
import com.talnovik.panobike.RideDataCenter;
import com.talnovik.panobike.RideGroupMember;
import com.talnovik.panobike.RideMapCenter;
import com.talnovik.panobike.map.BaiduStartRideMap;
import com.talnovik.panobike.map.GoogleStartRideMap;
import com.talnovik.panobike.map.MapAdapter;
import com.talnovik.panobike.map.MapConst;
import com.talnovik.panobike.ui.MapTypeSpinnerAdapter;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The ride data callbacks come from the parent class and the map callbacks from
 * RideMapCenter.OnRideMapListener; most handlers are no-ops or null-checked forwards to the map.
 */
public class FragmentStartRideMapPage extends FragmentStartRidePage
implements RideMapCenter.OnRideMapListener{
	/*
	 * [Start Ride] UI
	 */
	// swipe edge
	private ImageButton mImgBtnSwipeRightEdge;
	private ImageButton mImgBtnSwipeLeftEdge;
	// heart rate
	private TextView mTxtRideDataHeartRate;
	// speed and distance
	private TextView mTxtRideDataSpeed;
	private TextView mTxtRideDataDistance;
	private TextView mTxtRideDataUnitDistance;
	private TextView mTxtRideDataUnitSpeed;
	// map type
	private Spinner mSpnMapType;
	// navigation
	private ImageButton mImgBtnNavigation;
	
	private View.OnClickListener imgBtnSwipeOnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			UtilDBG.d("FragmentStartRideMapPage > imgBtnSwipeOnClick.");
			switch(v.getId()){
			case R.id.imgBtnSwipeRightEdge:
				mActivityMain.mFragmentStartRide.scrollRightOnePage();
				break;
			case R.id.imgBtnSwipeLeftEdge:
				mActivityMain.mFragmentStartRide.scrollLeftOnePage();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returning false leaves the event unconsumed, so the click listener on the same button still
	 * gets its click after ACTION_UP.
	 */
	private View.OnTouchListener imgBtnSwipeOnTouch = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v,MotionEvent me){
			UtilDBG.d("FragmentStartRideMapPage > imgBtnSwipeOnTouch > MotionEvent: "+me.toString());
			switch(me.getAction()){
			// While the finger is down, the pager is allowed to take the swipe and the button is
			// dimmed to its pressed alpha; ACTION_CANCEL is treated like ACTION_UP so neither
			// state sticks if the gesture is taken away.
			case MotionEvent.ACTION_DOWN:
				mActivityMain.enableMapViewPagerSwipe();
				v.setAlpha(MapConst.SWIPE_BUTTON_ALPHA_PRESSED);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mActivityMain.disableMapViewPagerSwipe();
				v.setAlpha(MapConst.SWIPE_BUTTON_ALPHA_UNPRESSED);
				break;
			default:
				break;
			}
			return false;
		}
	};
	
	private AdapterView.OnItemSelectedListener spnMapTypeOnItemSelected = new AdapterView.OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView<?> parent,View v,int position,long id){
			// The position is stored on the activity first, so onViewStateRestored and
			// onRestoreMapStatus can reapply it even if the map does not exist yet.
			mActivityMain.miMapType = position;
			if(mPanobikeMap != null){
				mPanobikeMap.updateMapType(position);
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent){
		}
	};
	
	private View.OnClickListener imgBtnNavigationOnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// Only flips the activity-wide flag; updateMapNavigationStatus on the activity acts on
			// the new value.
			if(mActivityMain.mbMapNavigationIsOn){
				mActivityMain.mbMapNavigationIsOn = false;
			}
			else{
				mActivityMain.mbMapNavigationIsOn = true;
			}

			mActivityMain.updateMapNavigationStatus();
		}
	};
	
	/*
	 * Map UI
	 */
	private MapAdapter mPanobikeMap;
	/**
	 * Members are matched by name, hold their own map marker, and are dropped by
	 * onPrepareRideGroupMemberList.
	 */
	private ArrayList<RideGroupMember> mListRideGroupMember = new ArrayList<RideGroupMember>();
	
	/*
	 * Initialize this Fragment
	 */
	public static FragmentStartRideMapPage newInstance(){
		FragmentStartRideMapPage f = new FragmentStartRideMapPage();
        return f;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilDBG.d("FragmentStartRideMapPage > onCreate() ");
        
        // Must be set before the parent's onCreateView inflates this resource.
        miResIdLayoutFile = R.layout.fragment_start_ride_map_page;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		UtilDBG.i("[DEV] FragmentStartRideMapPage > onActivityCreated()");
		// Paired with releaseOnRideCenterListener in onDestroyView.
		mApp.addOnRideCenterListener(this);
		
		/* Map Fragment */
		UtilDBG.d("FragmentStartRideMapPage > onActivityCreated() >  is attached.");
		// The map is built and attached before the views are wired; attachMapFragment also
		// registers this page for map callbacks.
		initMapFragment();
		attachMapFragment();
		UtilDBG.d("FragmentStartRideMapPage > MapFragment attach finish");
		// left/right edge buttons
		mImgBtnSwipeRightEdge = (ImageButton)getView().findViewById(R.id.imgBtnSwipeRightEdge);
		mImgBtnSwipeRightEdge.setOnClickListener(imgBtnSwipeOnClick);
		mImgBtnSwipeRightEdge.setOnTouchListener(imgBtnSwipeOnTouch);
		mImgBtnSwipeRightEdge.setAlpha(MapConst.SWIPE_BUTTON_ALPHA_UNPRESSED);
		mImgBtnSwipeLeftEdge = (ImageButton)getView().findViewById(R.id.imgBtnSwipeLeftEdge);
		mImgBtnSwipeLeftEdge.setOnClickListener(imgBtnSwipeOnClick);
		mImgBtnSwipeLeftEdge.setOnTouchListener(imgBtnSwipeOnTouch);
		mImgBtnSwipeLeftEdge.setAlpha(MapConst.SWIPE_BUTTON_ALPHA_UNPRESSED);
		// add left/right edge button to the accepted swipe list
		mActivityMain.setViewAcceptViewPagerSwipe(mImgBtnSwipeRightEdge);
		mActivityMain.setViewAcceptViewPagerSwipe(mImgBtnSwipeLeftEdge);
		// data panel
		mTxtRideDataHeartRate = (TextView)getView().findViewById(R.id.txtRideDataHeartRate);
		mTxtRideDataDistance = (TextView)getView().findViewById(R.id.txtRideDataDistance);
		mTxtRideDataUnitDistance = (TextView)getView().findViewById(R.id.txtRideDataUnitDistance);
		mTxtRideDataSpeed = (TextView)getView().findViewById(R.id.txtRideDataSpeed);
		mTxtRideDataUnitSpeed = (TextView)getView().findViewById(R.id.txtRideDataUnitSpeed);
		// map type
		CharSequence[] listMapType = getResources().getStringArray(R.array.fragment_start_ride_map_map_type_list);
		mSpnMapType = (Spinner)getView().findViewById(R.id.spnMapType);
		MapTypeSpinnerAdapter mapTypeSpnAdapter = new MapTypeSpinnerAdapter(mActivityMain,
				R.layout.map_type_spinner_item,
				listMapType,
				mSpnMapType);
		mapTypeSpnAdapter.setDropDownViewResource(R.layout.map_type_spinner_dropdown_item);
		mSpnMapType.setAdapter(mapTypeSpnAdapter);
		mSpnMapType.setOnItemSelectedListener(spnMapTypeOnItemSelected);
		// navigation
		mImgBtnNavigation = (ImageButton)getView().findViewById(R.id.imgBtnNavigation);
		mImgBtnNavigation.setOnClickListener(imgBtnNavigationOnClick);
		// These calls must follow the view lookups, because onMapNavigationStatusUpdated and
		// onHRMUpdated use their views without null checks; they fill the panel once instead of
		// waiting for the first update.
		onMapNavigationStatusUpdated();
		// initialize data panel
		onCSCDataUpdated();
		onHRMUpdated();
		onSpeedDistanceAltitudeUpdated();
	}
	
	/**
	 * An existing adapter is re-initialised in place, so a recreated view keeps the same map
	 * object; otherwise one is built for the activity's current SDK.
	 */
	private void initMapFragment(){
		if(mPanobikeMap != null){
			mPanobikeMap.initialMap();
		}
		else if(mActivityMain.getCurrentMapSDK() == MapConst.MapSDK.GOOGLE){
			mPanobikeMap = new GoogleStartRideMap(mApp,mActivityMain,null);
		}
		else{
			mPanobikeMap = new BaiduStartRideMap(mApp,mActivityMain,null);
		}
	}
	
	private void attachMapFragment(){
		mPanobikeMap.attachMap(mActivityMain.getSupportFragmentManager(),R.id.layout_map_container);
		mActivityMain.addOnRideMapListener(this);
	}
	
	private void detachMapFragment(){
		// The fragment transaction is skipped while the activity finishes or is recreated, when
		// its fragment manager is being destroyed, but the listener is always released.
		if(!mActivityMain.isFinishing() && !mActivityMain.isChangingConfigurations()){
			mPanobikeMap.detachMap(mActivityMain.getSupportFragmentManager());
		}
		mActivityMain.releaseOnRideMapListener(this);
	}
	
	/**
	 * Clearing the reference makes initMapFragment build a new adapter for the SDK now reported by
	 * the activity instead of re-initialising the old one, and replaceMap swaps it into the same
	 * container.
	 */
	public void changeMapSDK(){
		if(mPanobikeMap != null){
			mPanobikeMap = null;
		}

		initMapFragment();
		mPanobikeMap.replaceMap(mActivityMain.getSupportFragmentManager(),R.id.layout_map_container);
	}
	
	@Override
	public void onDestroyView(){
		// Detaching comes before clear so the map fragment is removed while the adapter still
		// holds its state; the listeners added in onActivityCreated and attachMapFragment are both
		// released here.
		detachMapFragment();
		mPanobikeMap.clear();
		mApp.releaseOnRideCenterListener(this);
		UtilDBG.i("[DEV] FragmentStartRideMapPage > onDestroyView() ");
		super.onDestroyView();
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	UtilDBG.d("FragmentStartRideMapPage > onDestroy().");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        UtilDBG.d("FragmentStartRideMapPage > onDetach().");
    }
    
    @Override
    public void onViewStateRestored (Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);

		// Runs after onActivityCreated, so the spinner exists; restoring the selection also fires
		// the item listener, which pushes the stored type to the map.
		mSpnMapType.setSelection(mActivityMain.miMapType);
    }
    
    /**
     * Truncates to one decimal instead of rounding: 12.38 shows "12.3", 0.99 shows "0.9"; the
     * "#0.0" pattern keeps a leading zero.
     */
    private void updateCurrentSpeedText(double currentSpeed){
    	DecimalFormat dfOneDecimalDigit = new DecimalFormat("#0.0");
    	dfOneDecimalDigit.setRoundingMode(RoundingMode.DOWN);
    	
		// The view is null before onActivityCreated finds it, so updates arriving earlier are
		// dropped.
		if(mTxtRideDataSpeed != null){
			mTxtRideDataSpeed.setText(dfOneDecimalDigit.format(currentSpeed));
		}
    }
    
	/**
	 * Same truncation as the speed text, for example 4.96 shows "4.9".
	 */
	private void updateRideDistanceText(double distance){
		DecimalFormat dfOneDecimalDigit = new DecimalFormat("#0.0");
		dfOneDecimalDigit.setRoundingMode(RoundingMode.DOWN);		
		if(mTxtRideDataDistance != null){
			mTxtRideDataDistance.setText(dfOneDecimalDigit.format(distance));
		}
	}    
    
	/**
	 * Only the unit labels change; the numbers are shown as the app's ride view data gives them.
	 */
	private void updateUnitTextView(){
		if(mApp.isMetric()){
			if(mTxtRideDataUnitSpeed != null){
				mTxtRideDataUnitSpeed.setText(R.string.speed_unit_kmph);
			}
			if(mTxtRideDataUnitDistance != null){
				mTxtRideDataUnitDistance.setText(R.string.distance_unit_km);
			}
		}
		else{
			if(mTxtRideDataUnitSpeed != null){
				mTxtRideDataUnitSpeed.setText(R.string.speed_unit_miph);
			}
			if(mTxtRideDataUnitDistance != null){
				mTxtRideDataUnitDistance.setText(R.string.distance_unit_mile);
			}
		}
	}	
    
    @Override
    public void onCSCDataUpdated(){
    	// With a cadence and speed sensor ready, speed and distance come from its data; otherwise
    	// this event leaves the panel alone.
    	if(mBleWrapper.isDeviceCSCReady()){
			// update on ride views
			updateCurrentSpeedText(mApp.getCurrentRideViewData().speed);
			updateRideDistanceText(mApp.getCurrentRideViewData().rideDistance);
    	}
    }
    
	@Override
	public void onHRMUpdated(){
		if(mBleWrapper.isDeviceHrmReady()){
			int heartRate = mApp.getCurrentRideViewData().heartRate;
			// The heart rate shows as a plain integer, and as the unknown value string while no
			// heart rate monitor is ready.
			mTxtRideDataHeartRate.setText(String.valueOf(heartRate));
		}
		else{
			mTxtRideDataHeartRate.setText(R.string.unknown_value);
		}
	}
	
	@Override
	public void onSpeedDistanceAltitudeUpdated(){
		RideDataCenter.CurrentRideViewData rideView = mApp.getCurrentRideViewData();
		double currentSpeed = rideView.speed;
		double distance = rideView.rideDistance;
		updateUnitTextView();
		updateCurrentSpeedText(currentSpeed);
		updateRideDistanceText(distance);
	}
	
	@Override
	public void onSpeedAltitudeUpdated(){
    	// Speed from this source is shown only when no cadence and speed sensor is ready, so the
    	// two never overwrite each other; distance is left to the other callbacks.
    	if(mBleWrapper.isDeviceCSCReady() == false){
			// update on ride views
			updateCurrentSpeedText(mApp.getCurrentRideViewData().speed);
    	}
	}
	
	@Override
	public void onRunTimeUpdated(){}
	
	@Override
	public void onGradeUpdated(){}
	
	@Override
	public void onPowerZonesUpdated(){}
    
	@Override
	public void onSpeedSignalReset(){}
    
	@Override
	public void onRestoreMapStatus(){
		UtilDBG.d("[DEV] FragmentStartRideMapPage > onRestoreMapStatus");
		// The stored map type is applied to the spinner before the map's own status is restored.
		mSpnMapType.setSelection(mActivityMain.miMapType);
		if(mPanobikeMap != null){
			mPanobikeMap.restoreMapStatus();
		}
	}
	
	@Override
	public void onRouteEnd(){
		UtilDBG.d("[DEV] FragmentStartRideMapPage > onRouteEnd");
		if(mPanobikeMap != null){
			mPanobikeMap.endRoute();
		}
	}
	
	@Override
	public void onRouteClear(){
		UtilDBG.d("[DEV] FragmentStartRideMapPage > onRouteClear");
		if(mPanobikeMap != null){
			mPanobikeMap.clearRoute();
		}
	}

	@Override
	public void onMapNavigationStatusUpdated(){
		if(mActivityMain.mbMapNavigationIsOn){
			// The icon is chosen from the activity flag alone, so this also serves as the initial
			// refresh from onActivityCreated.
			mImgBtnNavigation.setImageResource(R.drawable.fragment_start_ride_map_btn_navigation_on);
		}
		else{
			mImgBtnNavigation.setImageResource(R.drawable.fragment_start_ride_map_btn_navigation_off);
		}
	}
	
	@Override
	public void onLocationAndRouteUpdated(){
		UtilDBG.d("[DEV] FragmentStartRideMapPage > onLocationAndRouteUpdated");
		if(mPanobikeMap != null){
			mPanobikeMap.updateLocationAndRoute();
		}
	}
	
	@Override
	public void onMapRotateInDegree(double dDegree){
		if(mPanobikeMap != null){
			mPanobikeMap.rotateMapInDegree(dDegree);
		}
	}
	
	@Override
	public void onMapLocationUpdated(double dLat,double dLng,boolean useDefaultZoom){
		UtilDBG.d("[DEV] FragmentStartRideMapPage > onMapLocationUpdated() ");
		if(mPanobikeMap != null){
			mPanobikeMap.updateCurrentLocation(dLat, dLng, useDefaultZoom);
		}
	}
	
	/** A new ride group starts: the members of the last one leave the map. */
	@Override
	public void onPrepareRideGroupMemberList(){
		// Markers are removed from the map before the list is cleared, because once the list is
		// gone nothing else here still points to them; a member may have no marker yet.
		for (RideGroupMember member : mListRideGroupMember) {
			if (member.mMarkerMemberPosition != null)
				member.mMarkerMemberPosition.remove();
		}
		mListRideGroupMember.clear();
	}
	
	@Override
	public void onRouteStartPointSet(double dRideStartLat,double dRideStartLng){
		UtilDBG.d("[DEV] FragmentStartRideMapPage > updateStartPoint");
		if(mPanobikeMap != null){
			mPanobikeMap.updateCurrentLocation(dRideStartLat,dRideStartLng,true);
			mPanobikeMap.setStartPoint(dRideStartLat, dRideStartLng);
		}
	}
	
	@Override
	public void onRideGroupMemberLocationUpdated(String sMemberName,double dLat,double dLng){
		RideGroupMember member = null;
		// The loop does not stop at a match, so with duplicate names the last entry wins.
		for (RideGroupMember m : mListRideGroupMember) {
			if (m.msMemberName.equals(sMemberName))
				member = m;
		}
		// An unknown name adds a new member with no marker; the member is kept even while there is
		// no map, and its marker is made on a later update.
		if (member == null) {
			member = new RideGroupMember();
			member.msMemberName = sMemberName;
			mListRideGroupMember.add(member);
		}
		if (mPanobikeMap != null)
			mPanobikeMap.updateRideGroupMemberMarker(member, dLat, dLng);
	}
}
