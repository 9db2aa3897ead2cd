/*
 * Shows the detail screen for one stored ride: a collapsible map region with the route on top and
 * formatted ride statistics below. The ride index and route come from the arguments bundle and are
 * read through inherited fields; -1 as the index means no ride, and then neither the map route nor
 * the statistics are filled in. onActivityCreated builds the Google or Baidu map adapter, attaches
 * it, and builds two 300 ms animators that change the map region's layout weight. Taps on the
 * button or on the map toggle the region. Sharing asks the map for a snapshot, and onSnapshotReady
 * draws it over the detail layout before handing the image to the activity.
 */
package com.talnovik.panobike.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.belrenor.util.UtilCVT;
import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilLocale;
import com.talnovik.panobike.R;
import com.talnovik.panobike.RideDataCenter;
import com.talnovik.panobike.data.PrimaryUser;
import com.talnovik.panobike.data.TripData;
import com.talnovik.panobike.map.BaiduHistoryMap;
import com.talnovik.panobike.map.GoogleHistoryMap;
import com.talnovik.panobike.map.MapAdapter;
import com.talnovik.panobike.map.MapConst;
import com.talnovik.panobike.map.OnMapCallback;
import com.talnovik.panobike.ui.MapTypeSpinnerAdapter;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class FragmentHistoryRideDataDetail extends FragmentHistoryDetail implements OnMapCallback {
    /**
     * Layout weights for the map region, not pixel heights: the region has height 0 and takes a
     * share of the free space set by its weight against its siblings' weights.
     */
    private static final float MAP_REGION_HEIGHT_RATIO_ORIGINAL = 0.2f;
    private static final float MAP_REGION_HEIGHT_RATIO_ENLARGED = 1f;

    private LinearLayout mLinLayMapRegion;
    private ValueAnimator mAnimEnlargeMapRegion = null;
    private ValueAnimator mAnimShrinkMapRegion = null;
    private ImageButton mImgBtnEnlargeShrinkMapRegion = null;
    private MapAdapter mPanobikeMap = null;
    /**
     * True from the start of an enlarge until a shrink begins; it flips at the start of an
     * animation, not at its end, so a quick second tap reverses direction at once.
     */
    private boolean mbMapRegionIsEnlarged;

    private Spinner mSpnMapType;

    private TextView mTxtDistance;
    private TextView mTxtDuration;
    private TextView mTxtSpeedAverage;
    private TextView mTxtSpeedMax;
    private TextView mTxtHeartRateAverage;
    private TextView mTxtHeartRateMax;
    private TextView mTxtCadenceAverage;
    private TextView mTxtCadenceMax;
    private TextView mTxtAltitudeMin;
    private TextView mTxtAltitudeMax;
    private TextView mTxtElevationGain;
    private TextView mTxtCalorie;

    public FragmentHistoryRideDataDetail() {
        super();
    }

    /**
     * The ride index and route travel in the arguments bundle under INDEX_RIDE_DATA and
     * LIST_RIDE_ROUTE.
     */
    public static FragmentHistoryRideDataDetail newInstance(int indexRideData, ArrayList<LatLng>  listRideRoute) {
        FragmentHistoryRideDataDetail f = new FragmentHistoryRideDataDetail();
        Bundle b = new Bundle();

        b.putInt(INDEX_RIDE_DATA, indexRideData);
        b.putSerializable(LIST_RIDE_ROUTE, listRideRoute);

        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        UtilDBG.d("FragmentHistoryRideDataDetail > onCreateView()");
        
        setHasOptionsMenu(true);
        mRootView = inflater.inflate(R.layout.fragment_history_ride_data_detail, container, false);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        UtilDBG.d("FragmentHistoryRideDataDetail > onActivityCreated().");
        super.onActivityCreated(savedInstanceState);

        initMapFragment();
        attachMapFragment();

        mLinLayMapRegion = (LinearLayout) getView().findViewById(R.id.linLayMapRegion);

        // Each animation frame replaces the region's LayoutParams with weight equal to the
        // animated value, moving linearly from 0.2 to 1.0 over 300 ms, then back for the shrink
        // animator.
        mAnimEnlargeMapRegion = ValueAnimator.ofFloat(MAP_REGION_HEIGHT_RATIO_ORIGINAL, MAP_REGION_HEIGHT_RATIO_ENLARGED);
        mAnimEnlargeMapRegion.setDuration(300);
        mAnimEnlargeMapRegion.setInterpolator(new LinearInterpolator());
        mAnimEnlargeMapRegion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mLinLayMapRegion.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) animation.getAnimatedValue()));
            }
        });
        mAnimEnlargeMapRegion.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // The map-type spinner appears only once the region is fully enlarged, unless a
                // shrink has begun meanwhile. Shrinking hides it at once instead.
                if (mbMapRegionIsEnlarged)
                    mSpnMapType.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });
        mAnimShrinkMapRegion = ValueAnimator.ofFloat(MAP_REGION_HEIGHT_RATIO_ENLARGED, MAP_REGION_HEIGHT_RATIO_ORIGINAL);
        mAnimShrinkMapRegion.setDuration(300);
        mAnimShrinkMapRegion.setInterpolator(new LinearInterpolator());
        mAnimShrinkMapRegion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mLinLayMapRegion.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) animation.getAnimatedValue()));
            }
        });

        // Starts collapsed, matching the 0.2 weight and the hidden spinner below.
        mbMapRegionIsEnlarged = false;

        mImgBtnEnlargeShrinkMapRegion = (ImageButton) getView().findViewById(R.id.imgBtnEnlargeShrinkMapRegion);
        mImgBtnEnlargeShrinkMapRegion.setOnClickListener(imgBtnEnlargeShrinkMapRegionOnClick);

        mTxtDistance = (TextView) getView().findViewById(R.id.txtDistance);
        mTxtDuration = (TextView) getView().findViewById(R.id.txtDuration);
        mTxtSpeedAverage = (TextView) getView().findViewById(R.id.txtSpeedAverage);
        mTxtSpeedMax = (TextView) getView().findViewById(R.id.txtSpeedMax);
        mTxtHeartRateAverage = (TextView) getView().findViewById(R.id.txtHeartRateAverage);
        mTxtHeartRateMax = (TextView) getView().findViewById(R.id.txtHeartRateMax);
        mTxtCadenceAverage = (TextView) getView().findViewById(R.id.txtCadenceAverage);
        mTxtCadenceMax = (TextView) getView().findViewById(R.id.txtCadenceMax);
        mTxtAltitudeMin = (TextView) getView().findViewById(R.id.txtAltitudeMin);
        mTxtAltitudeMax = (TextView) getView().findViewById(R.id.txtAltitudeMax);
        mTxtElevationGain = (TextView) getView().findViewById(R.id.txtElevationGain);
        mTxtCalorie = (TextView) getView().findViewById(R.id.txtCalorie);

        // The spinner positions follow this string array, and the selected position goes straight
        // to the map adapter's updateMapType.
        CharSequence[] listMapType = getResources().getStringArray(R.array.fragment_start_ride_map_map_type_list);
        mSpnMapType = (Spinner) getView().findViewById(R.id.spnMapType);
        MapTypeSpinnerAdapter mapTypeSpnAdapter = new MapTypeSpinnerAdapter(mActivityMain, R.layout.map_type_spinner_item, listMapType, mSpnMapType);

        mapTypeSpnAdapter.setDropDownViewResource(R.layout.map_type_spinner_dropdown_item);
        mSpnMapType.setAdapter(mapTypeSpnAdapter);
        mSpnMapType.setOnItemSelectedListener(spnMapTypeOnItemSelected);
        mSpnMapType.setVisibility(View.GONE);


        // Both this check and the one in initMapFragment skip all data filling when no ride index
        // was passed.
        if(miIndexThisRideData != -1) {
            initView();
        }
    }

    /**
     * Fills every statistic from the stored TripData at miIndexThisRideData, in metric or imperial
     * units as the app setting chooses; selecting spinner item 0 resets the map to the first map
     * type.
     */
    private void initView() {
        mSpnMapType.setSelection(0);

        // RoundingMode.DOWN truncates rather than rounds, so a speed of 12.39 shows "12.3" and a
        // distance of 3.456 shows "3.45".
        DecimalFormat dfSpeed = new DecimalFormat("##0.0");
        dfSpeed.setRoundingMode(RoundingMode.DOWN);
        DecimalFormat dfDistance = new DecimalFormat("####0.00");
        dfDistance.setRoundingMode(RoundingMode.DOWN);
        TripData trip = mApp.getTripHistory(miIndexThisRideData);

        double dAltitudeMin = trip.minAltitude;
        double dAltitudeMax = trip.maxAltitude;

        if (mApp.isMetric()) {
            mTxtDistance.setText(dfDistance.format(trip.distance_km) + " " + getString(R.string.distance_unit_km));
            mTxtSpeedAverage.setText(dfSpeed.format(trip.avgSpeed_kps) + " " + getString(R.string.speed_unit_kmph));
            mTxtSpeedMax.setText(dfSpeed.format(trip.maxSpeed_kps) + " " + getString(R.string.speed_unit_kmph));

            // Metric altitudes are printed as the raw double, so 120.0 m shows as "120.0", and the
            // gain is max minus min (150.0 - 120.0 gives "30.0").
            if( RideDataCenter.isValidAltitude(dAltitudeMin, dAltitudeMax)){
                String unit = getString(R.string.altitude_unit_meter);
                mTxtAltitudeMin.setText(dAltitudeMin + " " + unit);
                mTxtAltitudeMax.setText(dAltitudeMax + " " + unit);
                mTxtElevationGain.setText((dAltitudeMax - dAltitudeMin) + " " + unit);
            }
            else{
                // The unknown text and the unit are joined with no space, unlike the known values
                // above.
                String unknown = getString(R.string.unknown_value) + getString(R.string.altitude_unit_meter);
                mTxtAltitudeMin.setText(unknown);
                mTxtAltitudeMax.setText(unknown);
                mTxtElevationGain.setText(unknown);
            }
        } else {
            mTxtDistance.setText(dfDistance.format(UtilCVT.kmToMile(trip.distance_km)) + " " + getString(R.string.distance_unit_mile));
            mTxtSpeedAverage.setText(dfSpeed.format(UtilCVT.kmToMile(trip.avgSpeed_kps)) + " " + getString(R.string.speed_unit_miph));
            mTxtSpeedMax.setText(dfSpeed.format(UtilCVT.kmToMile(trip.maxSpeed_kps)) + " " + getString(R.string.speed_unit_miph));

            if( RideDataCenter.isValidAltitude(dAltitudeMin, dAltitudeMax)){
                String unit = getString(R.string.altitude_unit_foot);
                // The int casts truncate feet toward zero, and the gain is converted from the
                // metre difference, not from the two truncated feet values.
                mTxtAltitudeMin.setText((int) UtilCVT.meterToFeet(dAltitudeMin) + " " + unit);
                mTxtAltitudeMax.setText((int) UtilCVT.meterToFeet(dAltitudeMax) + " " + unit);
                mTxtElevationGain.setText((int) UtilCVT.meterToFeet(dAltitudeMax - dAltitudeMin) + " " + unit);
            }
            else{
                String unknown = getString(R.string.unknown_value) + getString(R.string.altitude_unit_foot);
                mTxtAltitudeMin.setText(unknown);
                mTxtAltitudeMax.setText(unknown);
                mTxtElevationGain.setText(unknown);
            }
        }

        String strRuntime = UtilLocale.runtimeToString(trip.runTime_sec,UtilLocale.DateFmt.HMS_24);
        mTxtDuration.setText(strRuntime);

        // An average of 0 is treated as "no sensor data", so the maximum is hidden too, even when
        // it is non-zero.
        if(trip.avgHeartRate != 0) {
            mTxtHeartRateAverage.setText(trip.avgHeartRate + " " + getString(R.string.hrm_unit_bpm));
            mTxtHeartRateMax.setText(trip.maxHeartRate + " " + getString(R.string.hrm_unit_bpm));
        } else {
            String unknown = getString(R.string.unknown_value) + getString(R.string.hrm_unit_bpm);
            mTxtHeartRateAverage.setText(unknown);
            mTxtHeartRateMax.setText(unknown);
        }

        if(trip.avgCadence != 0) {
            mTxtCadenceAverage.setText(trip.avgCadence + " " + getString(R.string.cadence_unit_rpm));
            mTxtCadenceMax.setText(trip.maxCadence + " " + getString(R.string.cadence_unit_rpm));
        } else {
            String unknown = getString(R.string.unknown_value) + getString(R.string.cadence_unit_rpm);
            mTxtCadenceAverage.setText(unknown);
            mTxtCadenceMax.setText(unknown);
        }

        int iCalorieInKCal;
        PrimaryUser user = mApp.getPrimaryUser();

        // Fall back to a default weight of 60 kg when the user's weight is not set
        if(user.weightInKG <= 0) {
            iCalorieInKCal = mActivityMain.calculateCalorieInKcalByWeightAndDistance(60.0, trip.distance_km);
        } else {
            iCalorieInKCal = mActivityMain.calculateCalorieInKcalByWeightAndDistance(user.weightInKG, trip.distance_km);
        }
        mTxtCalorie.setText(iCalorieInKCal + " " + mActivityMain.getString(R.string.calorie_unit_kcal));
    }

    /**
     * Picks the map implementation from the activity's current map SDK; any value other than
     * GOOGLE gets the Baidu map. This fragment is passed as the OnMapCallback, so map clicks and
     * snapshots come back to onMapClick and onSnapshotReady.
     */
    private void initMapFragment() {
        if(mActivityMain != null) {
            if(mActivityMain.getCurrentMapSDK() == MapConst.MapSDK.GOOGLE) {
                mPanobikeMap  = new GoogleHistoryMap(mApp, mActivityMain, this);
            } else {
                //Baidu Map
                mPanobikeMap  = new BaiduHistoryMap(mApp, mActivityMain, this);
            }
        }

        if(miIndexThisRideData != -1) {
            // Hands the route to the map adapter before attachMap is called in onActivityCreated,
            // so the map can draw it once attached.
            mPanobikeMap.fillInRideDataDetail(miIndexThisRideData, mLatLngArrRideRoute);
        }
    }

    private void attachMapFragment() {
        mPanobikeMap.attachMap(getChildFragmentManager(), R.id.frameLayMapContainer);
    }

    /**
     * Detaching is skipped while the activity is finishing, when its fragments are torn down
     * anyway.
     */
    private void detachMapFragment() {
        if(!mActivityMain.isFinishing()) {
            mPanobikeMap.detachMap(getChildFragmentManager());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mPanobikeMap != null) {
            mPanobikeMap.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mPanobikeMap != null) {
            mPanobikeMap.onResume();
        }
    }

	/**
	 * Clearing the callback first stops any late map click or snapshot from reaching this fragment
	 * once its views are gone. An enlarged region is shrunk so that the flag and the spinner
	 * return to the collapsed state.
	 */
	@Override
	public void onDestroyView() {
        UtilDBG.d("FragmentHistoryRideDataDetail > onDestroyView()");
        if(mPanobikeMap != null) {
            mPanobikeMap.setOnMapCallback(null);
        }

        if (mbMapRegionIsEnlarged) {
            shrinkMapRegion();
        }
		detachMapFragment();
		super.onDestroyView();
	}

    private View.OnClickListener imgBtnEnlargeShrinkMapRegionOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateMapRegion();
        }
    };

    private AdapterView.OnItemSelectedListener spnMapTypeOnItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            if(mPanobikeMap != null) {
                mPanobikeMap.updateMapType(position);
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * Starts the share flow; the shared image is built later, when the map delivers its bitmap to
     * onSnapshotReady.
     */
    @Override
    public void doShare() {
        if(mPanobikeMap != null) {
            mPanobikeMap.snapShot();
        }
    }

    private void updateMapRegion() {
        if(mbMapRegionIsEnlarged) {
            shrinkMapRegion();
        } else {
            enlargeMapRegion();
        }
    }

    /**
     * The spinner is hidden at the start of the shrink, while enlargeMapRegion leaves it to the
     * enlarge animator's end listener.
     */
    private void shrinkMapRegion() {
        mAnimShrinkMapRegion.start();
        mImgBtnEnlargeShrinkMapRegion.setImageResource(R.drawable.history_detail_enlarge_map);
        mbMapRegionIsEnlarged = false;
        mSpnMapType.setVisibility(View.GONE);
    }

    private void enlargeMapRegion() {
        mAnimEnlargeMapRegion.start();
        mImgBtnEnlargeShrinkMapRegion.setImageResource(R.drawable.history_detail_shrink_map);
        mbMapRegionIsEnlarged = true;
    }

    @Override
    public void onMapClick() {
        updateMapRegion();
    }

    /**
     * setDetailScreenShot must run before getDetailScreenShot is used as the canvas target. The
     * map image is drawn separately over the region's position because it comes from the map's own
     * snapshot. The activity is asked to share only after both layers are drawn.
     */
    @Override
    public void onSnapshotReady(Bitmap snapshot) {
        View viewGrpActionBarAndApp = mRootView.findViewById(R.id.layout_detail);

        mActivityMain.setDetailScreenShot(viewGrpActionBarAndApp);

        Canvas canvas = new Canvas(mActivityMain.getDetailScreenShot());

        // Draw the detail layout, then overlay the map snapshot at the map region's position
        viewGrpActionBarAndApp.draw(canvas);
        canvas.drawBitmap(snapshot, mLinLayMapRegion.getX(), mLinLayMapRegion.getY(), null);

        mActivityMain.shareMyRideData();
    }
}
