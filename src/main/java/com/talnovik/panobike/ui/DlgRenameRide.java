/*
 * Dialog that shows one ride from the App trip history (date, name, distance, elevation gain and
 * duration) and lets the user type a new name. setApp must be called before initView or any button
 * press, because both read mApp. initView stores the position that onClick later writes back to.
 * On OK with a non-empty name, the trip is updated in App, the history fragment is refreshed if
 * present and the rename is saved through App. The context must be an ActivityMain, since the
 * constructor casts it.
 */
package com.talnovik.panobike.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrenor.util.UtilCVT;
import com.belrenor.util.UtilCalendar;
import com.belrenor.util.UtilLocale;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.RideDataCenter;
import com.talnovik.panobike.data.TripData;
import com.talnovik.panobike.fragment.FragmentHistory;

import java.math.RoundingMode;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DlgRenameRide extends Dialog implements View.OnClickListener {

	private ActivityMain mActivity;
	private App mApp;
	
	private TextView mTextDate;
	private TextView mTextTitle;
	private TextView mTextDistance;
	private TextView mTextElevationGain;
	private TextView mTextDuration;
	private EditText mEditNewRideDataTitle;
	
	private int mPosition;
	
	public DlgRenameRide(Context context) {
		super(context);
		mActivity = (ActivityMain) context;
		
		setContentView(R.layout.fragment_history_dlg_input_ride_data_title);
        setTitle(R.string.rename_ride_data);
        setCancelable(true);
        
        mTextDate = (TextView) findViewById(R.id.txtDate);
        mTextTitle = (TextView) findViewById(R.id.txtTitle);
        
        mTextDistance = (TextView) findViewById(R.id.txtDistance);
        mTextElevationGain = (TextView) findViewById(R.id.txtElevationGain);
        mTextDuration = (TextView) findViewById(R.id.txtDuration);
        mEditNewRideDataTitle = (EditText) findViewById(R.id.edtNewRideDataTitle);
        
        findViewById(R.id.btnOK).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
	}
	
	public void setApp(App app) {
		mApp = app;
	}
	
	public void initView(int position) {
		mPosition = position;
		
		// Keeps two decimals, truncated rather than rounded: 12.349 shows as 12.34.
		DecimalFormat dfDistance = new DecimalFormat("####0.00");
		dfDistance.setRoundingMode(RoundingMode.DOWN);
		
		TripData trip = mApp.getTripHistory(mPosition);

		double iAltitudeMin = trip.minAltitude;
		double iAltitudeMax = trip.maxAltitude;
		// beginDate_unix is turned into milliseconds through UtilCalendar before formatting.
		UtilCalendar cal = new UtilCalendar(trip.beginDate_unix, null);
		Date date = new Date(cal.getTimeInMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"MMM dd, hh:mm a", Locale.getDefault());
		mTextDate.setText(dateFormat.format(date));
		
		mTextTitle.setText(trip.name);
		mEditNewRideDataTitle.setText(trip.name);
		
		if (mApp.isMetric()) {
			mTextDistance.setText(dfDistance.format(trip.distance_km) + " "
					+ mActivity.getString(R.string.distance_unit_km));
			
			// An unavailable minAltitude shows the unknown placeholder instead of a gain.
			if (iAltitudeMin != RideDataCenter.ALTITUDE_VALUE_UNAVAILABLE) {
				// The metric gain is the raw double difference, e.g. a max of 120.0 and a min of
				// 45.5 give 74.5.
				mTextElevationGain.setText(String.valueOf(iAltitudeMax - iAltitudeMin) + " "
						+ mActivity.getString(R.string.altitude_unit_meter));
			} else {
				mTextElevationGain.setText(mActivity.getString(R.string.unknown_value) 
						+ mActivity.getString(R.string.altitude_unit_meter));
			}
		} else {
			mTextDistance
					.setText(dfDistance.format(UtilCVT.kmToMile(trip.distance_km)) + " "
							+ mActivity.getString(R.string.distance_unit_mile));
			
			if (iAltitudeMin != RideDataCenter.ALTITUDE_VALUE_UNAVAILABLE) {
				// The imperial gain is converted to feet and truncated to a whole number.
				mTextElevationGain.setText(String.valueOf((int)UtilCVT.meterToFeet(iAltitudeMax - iAltitudeMin)) + " "
						+ mActivity.getString(R.string.altitude_unit_foot));
			} else {
				mTextElevationGain.setText(mActivity.getString(R.string.unknown_value) 
						+ mActivity.getString(R.string.altitude_unit_foot));
			}
		}
		
		// runTime_sec is formatted in UtilLocale's HMS_24 style.
		String strDuration = UtilLocale.runtimeToString(trip.runTime_sec, UtilLocale.DateFmt.HMS_24);
		mTextDuration.setText(strDuration);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOK:
			// An empty name is ignored and the dialog stays open.
			if (!mEditNewRideDataTitle.getText().toString().equals("")) {
				TripData trip = mApp.getTripHistory(mPosition);
				trip.name = mEditNewRideDataTitle.getText().toString();
				// The edited trip is written back at the same history position.
				mApp.setTripHistory(mPosition, trip);
				
				FragmentHistory fHistory = mActivity.getFragmentHistory();
				if (fHistory != null) {
					fHistory.updateRideDataHistory();
				}
				
				// The save runs only when checkIfSavingRideDataHistoryAfterRename returns false
				// for this trip id and name.
				if (!mApp.checkIfSavingRideDataHistoryAfterRename(trip._id, trip.name)) {
					mApp.saveRideDataHistoryAfterRename(trip._id, trip.name);
				}
				
				this.dismiss();
			}
			
			break;

		case R.id.btnCancel:
			this.dismiss();
			
			break;
		}
	}

}
