/*
 * Shows live ride figures (speed, average and maximum speed, distance, ride time, cadence, heart
 * rate, grade and altitude) on one page, in one of several layouts chosen by a display style.
 * newInstance stores the layout resource and style in the arguments, and onCreate copies them into
 * fields. onActivityCreated registers the fragment as a ride-center listener, looks up the views
 * and paints everything once. After that, each callback reads the app's current ride snapshot and
 * rewrites only its own views. Day/night state lives in the text color and arrow fields, which the
 * value setters reuse, until onDestroyView unregisters the listener.
 */
package com.talnovik.panobike.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilLocale;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.RideDataCenter;
import com.talnovik.panobike.dialogfragment.DFDisplay;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Any view may be absent from the chosen layout, which is why most writes check for null first.
 */
public class FragmentStartRideDataPage extends FragmentStartRidePage {

	/**
	 * Argument key for the display style, stored next to the inherited layout-resource key.
	 */
	private static final String DISPLAY_TYPE = "display_type";
	/**
	 * A DFDisplay style; STANDARD and BASIC show speeds as separate integer and tenth views, and
	 * other styles show one formatted view.
	 */
	private int mLayoutStyle;
	
	private View mRegionSpeed;
	private View mRegionDistance;
	private View mRegionTime;
	private View mRegionCadence;
	private View mRegionHRM;
	private View mRegionGrade;
	private View mRegionAltitude;
	
	private TextView mTxtUnitSpeed;
	private TextView mTxtUnitSpeedAvg;
	private TextView mTxtUnitSpeedMax;
	private TextView mTxtUnitDistance;
	private TextView mTxtUnitAltitude;
	private TextView mTxtUnitCadence;
	private TextView mTxtUnitHRM;
	private TextView mTxtUnitGrade;
	private TextView mTxtSpeed;
	private TextView mTxtSpeedDecimal;
	private TextView mTxtSpeedAverage;
	private TextView mTxtSpeedAverageDecimal;
	private TextView mTxtSpeedMax;
	private TextView mTxtSpeedMaxDecimal;
	private TextView mTxtHeartRate;
	private TextView mTxtHeartRateMax;
	private TextView mTxtHeartRateZone;
	private TextView mTxtCadence;
	private TextView mTxtCadenceAvg;
	private TextView mTxtCadenceMax;
	private TextView mTxtCadenceZone;
	private TextView mTxtDistance;
	private TextView mTxtTime;
	private TextView mTxtGrade;
	private TextView mTxtAltitude;
	private ImageView mImgViewAccelerate; 
	private ImageView mImgViewDecelerate; 
	
	/**
	 * Both arrow ids stay 0 until updateDayNightUI picks the day or night drawables.
	 */
	private int mResIdArrowUp;
	private int mResIdArrowDown;
	/**
	 * White until updateDayNightUI runs; the cadence and heart-rate setters reset each value to
	 * this before they apply any red alert.
	 */
	private int mTextColor = Color.WHITE;

	/**
	 * Missing arguments fall back to layout id 0 and the STANDARD style in onCreate.
	 */
	public static FragmentStartRideDataPage newInstance(int resId, int displayType) {
		FragmentStartRideDataPage f = new FragmentStartRideDataPage();
		UtilDBG.d("FragmentStartRideDataPage > newInstance > resId = " + resId);

		Bundle b = new Bundle();
		b.putInt(LAYOUT_RES_ID, resId);
		b.putInt(DISPLAY_TYPE, displayType);

		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layout id
		Bundle b = getArguments();
		miResIdLayoutFile = b.getInt(LAYOUT_RES_ID, 0);
		mLayoutStyle = b.getInt(DISPLAY_TYPE, DFDisplay.STANDARD);
		UtilDBG.d("FragmentStartRideDataPage > onCreate > miResIdLayoutFile = " + miResIdLayoutFile);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		UtilDBG.d("[DEV] FragmentStartRide_RideData > onActivityCreated().");
		// Paired with the release in onDestroyView, so callbacks only arrive while the views found
		// below exist.
		mApp.addOnRideCenterListener(this);
		
		// findViewById returns null for ids the inflated layout lacks, so which fields are null
		// depends on the layout resource.
		mRegionSpeed     = getView().findViewById(R.id.layout_region_speed);
		mRegionDistance  = getView().findViewById(R.id.layout_region_distance);
		mRegionTime      = getView().findViewById(R.id.layout_region_time);
		mRegionCadence   = getView().findViewById(R.id.layout_region_cadence);
		mRegionHRM       = getView().findViewById(R.id.layout_region_hrm);
		mRegionGrade     = getView().findViewById(R.id.layout_region_grade);
		mRegionAltitude  = getView().findViewById(R.id.layout_region_altitude);
		mTxtUnitSpeed    = (TextView) getView().findViewById(R.id.txtRideDataUnitSpeed);
		mTxtUnitSpeedAvg = (TextView) getView().findViewById(R.id.txtRideDataUnitSpeedAverage);
		mTxtUnitSpeedMax = (TextView) getView().findViewById(R.id.txtRideDataUnitSpeedMax);
		mTxtUnitDistance = (TextView) getView().findViewById(R.id.txtRideDataUnitDistance);
		mTxtUnitAltitude = (TextView) getView().findViewById(R.id.txtRideDataUnitAltitude);
		mTxtUnitCadence  = (TextView) getView().findViewById(R.id.txtRideDataUnitCadence);
		mTxtUnitHRM      = (TextView) getView().findViewById(R.id.txtRideDataUnitHeartRate);
		mTxtUnitGrade    = (TextView) getView().findViewById(R.id.txtRideDataUnitGrade);
		mTxtSpeed        = (TextView) getView().findViewById(R.id.txtRideDataSpeed);
		mTxtSpeedDecimal = (TextView) getView().findViewById(R.id.txtRideDataSpeedDecimal);
		mTxtSpeedAverage = (TextView) getView().findViewById(R.id.txtRideDataSpeedAverage);
		mTxtSpeedAverageDecimal = (TextView) getView().findViewById(R.id.txtRideDataSpeedAverageDecimal);
		mTxtSpeedMax     = (TextView) getView().findViewById(R.id.txtRideDataSpeedMax);
		mTxtSpeedMaxDecimal = (TextView) getView().findViewById(R.id.txtRideDataSpeedMaxDecimal);
		mTxtHeartRate    = (TextView) getView().findViewById(R.id.txtRideDataHeartRate);
		mTxtHeartRateMax = (TextView) getView().findViewById(R.id.txtRideDataHeartRateMax);
		mTxtHeartRateZone= (TextView) getView().findViewById(R.id.txtRideDataHeartRateZone);
		mTxtCadence      = (TextView) getView().findViewById(R.id.txtRideDataCadence);
		mTxtCadenceAvg   = (TextView) getView().findViewById(R.id.txtRideDataCadenceAverage);
		mTxtCadenceMax   = (TextView) getView().findViewById(R.id.txtRideDataCadenceMax);
		mTxtCadenceZone  = (TextView) getView().findViewById(R.id.txtRideDataCadenceZone);
		mTxtDistance     = (TextView) getView().findViewById(R.id.txtRideDataDistance);
		mTxtTime         = (TextView) getView().findViewById(R.id.txtRideDataTime);
		mTxtGrade        = (TextView) getView().findViewById(R.id.txtRideDataGrade);
		mTxtAltitude     = (TextView) getView().findViewById(R.id.txtRideDataAltitude);
		mImgViewAccelerate = (ImageView) getView().findViewById(R.id.imgViewAccelerate);
		mImgViewDecelerate = (ImageView) getView().findViewById(R.id.imgViewDecelerate);

		// Grade and altitude start as the unknown marker until their first real update.
		if (mTxtGrade != null)
		    mTxtGrade.setText(R.string.unknown_value);
		if (mTxtAltitude != null)
		    mTxtAltitude.setText(R.string.unknown_value);
		
		// Runs before the value updates, so the arrows have their images and a red alert keeps its
		// color.
		updateDayNightUI();
		onCSCDataUpdated();
		onHRMUpdated();
		onRunTimeUpdated();
		onSpeedDistanceAltitudeUpdated();
		onPowerZonesUpdated();
	}

	@Override
	public void onDestroyView() {
		// Unregistering before the view is torn down stops ride-center callbacks from writing to
		// detached views.
		mApp.releaseOnRideCenterListener(this);
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		UtilDBG.d("FragmentStartRide_RideData > onDestroy().");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		UtilDBG.d("FragmentStartRide_RideData > onDetach().");
	}
	
	/**
	 * Only stores the two values; views already built are not re-inflated or redrawn here, and a
	 * later onCreate would overwrite both from the arguments.
	 */
	public void reset(int resIdLayoutFile, int style) {
		miResIdLayoutFile = resIdLayoutFile;
        this.mLayoutStyle = style;
	}
	
	private void setTxtCadenceValue(TextView txtCadence, int cadence, boolean bCSCReady) {
		
		// The color is reset before the readiness check, so a value that was red drops back to the
		// normal color. Example: with a threshold of 90, a cadence of 91 turns red, while 90 stays
		// mTextColor.
		if (txtCadence != null) {
			txtCadence.setTextColor(mTextColor);
			if (!bCSCReady) {
				txtCadence.setText(R.string.unknown_value);
			} else {
				if (cadence > mApp.getCadenceAlertThreshold()) {
					txtCadence.setTextColor(Color.RED);
				}
				txtCadence.setText(String.valueOf(cadence));
			}
		}
	}

	private void setTxtHeartRateValue(TextView txtHRM, int hrm) {
		
		if (txtHRM != null) {
			txtHRM.setTextColor(mTextColor);
			// Readiness comes from the heart-rate device itself rather than a parameter, so both
			// the current and the maximum view show the unknown marker while it is not ready.
			if (!mBleWrapper.isDeviceHrmReady()) {
				txtHRM.setText(R.string.unknown_value);
			} else {
				// The alert is strictly greater than the threshold, the same rule the cadence
				// uses.
				if (hrm > mApp.getHeartRateAlertThreshold()) {
					txtHRM.setTextColor(Color.RED);
				}
				txtHRM.setText(String.valueOf(hrm));
			}
		}
	}
	
	/*
	 * Set the speed value by separating the speed value into two TextView
	 */
	private void setTxtSpeedValue(TextView txtSpeed, TextView txtSpeedDecimal, double speed) {
		
		// Single-element arrays act as out-parameters, since the helper must return two ints. For
		// example, 12.05 gives 12 and 0.
		int[] intPart         = new int[1];
		int[] oneDecimalDigit = new int[1];
		
		separateToIntAndOneDecimalDigit(speed, intPart, oneDecimalDigit);
		
		if (txtSpeed != null) {
			txtSpeed.setText(String.valueOf(intPart[0]));
		}
		
		if (txtSpeedDecimal != null) {
			txtSpeedDecimal.setText(String.valueOf(oneDecimalDigit[0]));
		}
	}
	
	private void setTxtSpeedValue(TextView txtSpeed, double speed) {
		
		// DOWN truncates instead of rounding, matching the split view. For example, 30.87 becomes
		// "30.8" and 0.05 becomes "0.0". The decimal separator follows the default locale.
		final DecimalFormat dfOneDecimalDigit = new DecimalFormat("#0.0");
		dfOneDecimalDigit.setRoundingMode(RoundingMode.DOWN);
		
		if (txtSpeed != null) {
			txtSpeed.setText(dfOneDecimalDigit.format(speed));
		}
	}
	
	/*
	 * Update current speed value
	 */
	private void updateCurrentSpeedText(double currentSpeed) {
		
		// STANDARD and BASIC split the speed into an integer view and a one-digit decimal view. Every
		// other style uses one view with one truncated decimal.
		if (mLayoutStyle == DFDisplay.STANDARD || mLayoutStyle == DFDisplay.BASIC) {
			setTxtSpeedValue(mTxtSpeed, mTxtSpeedDecimal, currentSpeed);
		} else {
			setTxtSpeedValue(mTxtSpeed, currentSpeed);
		}
	}
	
	/*
	 * Update avergage speed value
	 */
	private void updateAvgSpeedText(double averageSpeed) {
		
		if (mLayoutStyle == DFDisplay.STANDARD || mLayoutStyle == DFDisplay.BASIC) {
			setTxtSpeedValue(mTxtSpeedAverage, mTxtSpeedAverageDecimal, averageSpeed);
		} else {
			setTxtSpeedValue(mTxtSpeedAverage, averageSpeed);
		}
	}
	
	/*
	 * Update maximun speed value
	 */
	private void updateMaxSpeedText(double maxSpeed) {
		
		// Double.MIN_VALUE is the smallest positive double, not the most negative, so only that
		// exact value is replaced and shown as 0.
		if (maxSpeed == Double.MIN_VALUE) {
			maxSpeed = 0.0f;
		}
		
		if (mLayoutStyle == DFDisplay.STANDARD || mLayoutStyle == DFDisplay.BASIC) {
			setTxtSpeedValue(mTxtSpeedMax, mTxtSpeedMaxDecimal, maxSpeed);
		} else {
			setTxtSpeedValue(mTxtSpeedMax, maxSpeed);
		}
	}
	
	/*
	 * Update ride accumulate distance value
	 */
	private void updateRideDistanceText(double distance) {
		
		// Two truncated decimals. For example, 12.349 becomes "12.34".
		final DecimalFormat dfTwoDecimalDigit = new DecimalFormat("#0.00");
		dfTwoDecimalDigit.setRoundingMode(RoundingMode.DOWN);
		
		if (mTxtDistance != null) {
			mTxtDistance.setText(dfTwoDecimalDigit.format(distance));
		}
	}
	
	/*
	 * Update altitude value
	 */
	private void updateAltitudeText(double altitude) {
		
		// When altitude display is off, the view keeps whatever it last showed, which is the
		// unknown marker set in onActivityCreated.
		if (mApp.mbShowAltitude && mTxtAltitude != null) {
			
			// An exact 0 counts as no reading. The caller passes an int widened to double, so an
			// altitude of 152 shows as "152.0".
			if (altitude != 0.0) {
				mTxtAltitude.setText(String.valueOf(altitude));
			} else {
				mTxtAltitude.setText(getString(R.string.unknown_value));
			}
		}
	}
	
	/*
	 * Update the accelerate/decelerate arrow icons according to current speed and average speed
	 */
	private void updateSpeedImageView(boolean accelerated) {
		
		// Outside recording, the arrows keep their current images.
		if (mApp.getRecordingStatus() == App.RIDE_RECORDING_STATUS.RECORDING) {
			
			// The plain arrow_up or arrow_down drawable marks the active direction, and the other
			// arrow gets the day or night variant chosen in updateDayNightUI.
			if (accelerated) {
				mImgViewAccelerate.setImageResource(R.drawable.arrow_up);
				mImgViewDecelerate.setImageResource(mResIdArrowDown);
			} else {
				mImgViewAccelerate.setImageResource(mResIdArrowUp);
				mImgViewDecelerate.setImageResource(R.drawable.arrow_down);
			}
		}
	}
	
	/*
	 * Update the specific TextView according to the app setting
	 */
	private void updateUnitTextView() {
		
		int ResIdSpeedUnit;
		int ResIdDistanceUnit;
		int ResIdAltitudeUnit;
		
		// Only speed, distance and altitude units change with the unit system; the cadence,
		// heart-rate and grade unit views are left as the layout set them.
		if (mApp.isMetric()) {
			ResIdSpeedUnit    = R.string.speed_unit_kmph;
			ResIdDistanceUnit = R.string.distance_unit_km;
			ResIdAltitudeUnit = R.string.altitude_unit_meter;
		} else {
			ResIdSpeedUnit    = R.string.speed_unit_miph;;
			ResIdDistanceUnit = R.string.distance_unit_mile;
			ResIdAltitudeUnit = R.string.altitude_unit_foot;
		}
		
		if (mTxtUnitSpeed != null) {
			mTxtUnitSpeed.setText(ResIdSpeedUnit);
		}
		
		if (mTxtUnitSpeedAvg != null) {
			mTxtUnitSpeedAvg.setText(ResIdSpeedUnit);
		}
		
		if (mTxtUnitSpeedMax != null) {
			mTxtUnitSpeedMax.setText(ResIdSpeedUnit);
		}
		
		if (mTxtUnitDistance != null) {
			mTxtUnitDistance.setText(ResIdDistanceUnit);
		}
		
		if (mTxtUnitAltitude != null) {
			mTxtUnitAltitude.setText(ResIdAltitudeUnit);
		}
	}
	
	/*
	 * Separate the float number into integer and one decimal digit,
	 * ex: 30.8 -> 30(int), 8(int)
	 */
	private void separateToIntAndOneDecimalDigit(double dVal, int[] intPart, int[] oneDecimalDigit) {
		// Both parts truncate toward zero, so 30.87 gives 30 and 8, and a negative value gives two
		// negative parts (-1.5 gives -1 and -5). A tiny margin keeps a product such as 30.7 × 10,
		// which floating point leaves just under 307, from dropping one tenth, so the split view
		// shows 30 and 7 as the single view shows 30.7.
		long lTenths = (long) (dVal * 10 + (dVal < 0 ? -1e-9 : 1e-9));
		intPart[0] = (int) (lTenths / 10);
		oneDecimalDigit[0] = (int) (lTenths % 10);
	}
	
	/**
	 * Regions are selected in day mode and unselected at night; what that looks like is up to each
	 * region's drawables.
	 */
	private void updateLayoutBackground(boolean isDayMode) {
		
		if (mRegionSpeed != null)
			mRegionSpeed.setSelected(isDayMode);
		if (mRegionDistance != null)
			mRegionDistance.setSelected(isDayMode);
		if (mRegionTime != null)
			mRegionTime.setSelected(isDayMode);
		if (mRegionCadence != null)
			mRegionCadence.setSelected(isDayMode);
		if (mRegionHRM != null)
			mRegionHRM.setSelected(isDayMode);
		if (mRegionGrade != null)
			mRegionGrade.setSelected(isDayMode);
		if (mRegionAltitude != null)
			mRegionAltitude.setSelected(isDayMode);
	}
	
	/**
	 * Writes mTextColor over every found text view, which also clears any red alert until the next
	 * value update applies it again.
	 */
	private void updateTextViewColor() {
		if (mTxtUnitSpeed != null)
			mTxtUnitSpeed.setTextColor(mTextColor);
		if (mTxtUnitSpeedAvg != null)
			mTxtUnitSpeedAvg.setTextColor(mTextColor);
		if (mTxtUnitSpeedMax != null)
			mTxtUnitSpeedMax.setTextColor(mTextColor);
		if (mTxtUnitDistance != null)
			mTxtUnitDistance.setTextColor(mTextColor);
		if (mTxtUnitAltitude != null)
			mTxtUnitAltitude.setTextColor(mTextColor);
		if (mTxtUnitCadence != null)
			mTxtUnitCadence.setTextColor(mTextColor);
		if (mTxtUnitHRM != null)
			mTxtUnitHRM.setTextColor(mTextColor);
		if (mTxtUnitGrade != null)
			mTxtUnitGrade.setTextColor(mTextColor);
		if (mTxtSpeed != null)
			mTxtSpeed.setTextColor(mTextColor);
		if (mTxtSpeedDecimal != null)
			mTxtSpeedDecimal.setTextColor(mTextColor);
		if (mTxtSpeedAverage != null)
			mTxtSpeedAverage.setTextColor(mTextColor);
		if (mTxtSpeedAverageDecimal != null)
			mTxtSpeedAverageDecimal.setTextColor(mTextColor);
		if (mTxtSpeedMax != null)
			mTxtSpeedMax.setTextColor(mTextColor);
		if (mTxtSpeedMaxDecimal != null)
			mTxtSpeedMaxDecimal.setTextColor(mTextColor);
		if (mTxtHeartRate != null)
			mTxtHeartRate.setTextColor(mTextColor);
		if (mTxtHeartRateMax != null)
			mTxtHeartRateMax.setTextColor(mTextColor);
		if (mTxtHeartRateZone != null)
			mTxtHeartRateZone.setTextColor(mTextColor);
		if (mTxtCadence != null)
			mTxtCadence.setTextColor(mTextColor);
		if (mTxtCadenceAvg != null)
			mTxtCadenceAvg.setTextColor(mTextColor);
		if (mTxtCadenceMax != null)
			mTxtCadenceMax.setTextColor(mTextColor);
		if (mTxtCadenceZone != null)
			mTxtCadenceZone.setTextColor(mTextColor);
		if (mTxtDistance != null)
			mTxtDistance.setTextColor(mTextColor);
		if (mTxtTime != null)
			mTxtTime.setTextColor(mTextColor);
		if (mTxtGrade != null)
			mTxtGrade.setTextColor(mTextColor);
		if (mTxtAltitude != null)
			mTxtAltitude.setTextColor(mTextColor);
	}
	
	@Override
	public void updateDayNightUI() {
		// Day mode gives black text with the white-backed arrows, and night mode gives white text
		// with the black-backed arrows.
		boolean isDay = mActivityMain.isDayMode();
		UtilDBG.d("[DEV] FragmentStartRide_RideData > updateDayNightUI - isDay : " + isDay);
		
		mTextColor = isDay ? Color.BLACK : Color.WHITE;
		mResIdArrowUp = isDay ? R.drawable.arrow_up_white_bk : R.drawable.arrow_up_black_bk;
		// The arrow ids are only stored here; the images change on the next speed update or signal
		// reset.
		mResIdArrowDown = isDay ? R.drawable.arrow_down_white_bk : R.drawable.arrow_down_black_bk;

		updateLayoutBackground(isDay);
		updateTextViewColor();
	}
	
	@Override
	public void onCSCDataUpdated() {
		
		// Cadence views are always refreshed (showing the unknown marker when the CSC device is
		// not ready), but speed, distance and arrows change here only when it is ready.
		boolean bCSCReady = mBleWrapper.isDeviceCSCReady();
		RideDataCenter.CurrentRideViewData rideView = mApp.getCurrentRideViewData();
		
		setTxtCadenceValue(mTxtCadence, rideView.cadence, bCSCReady);
		setTxtCadenceValue(mTxtCadenceAvg, rideView.avgCadence, bCSCReady);
		setTxtCadenceValue(mTxtCadenceMax, rideView.maxCadence, bCSCReady);
		
		if (bCSCReady) {
			updateCurrentSpeedText(rideView.speed);
			updateAvgSpeedText(rideView.avgSpeed);
			updateMaxSpeedText(rideView.maxSpeed);
			updateRideDistanceText(rideView.rideDistance);
			// Accelerating means the current speed is strictly above the average, so equal speeds
			// count as decelerating.
			updateSpeedImageView(rideView.speed > rideView.avgSpeed);
		}
	}
	
	@Override
	public void onHRMUpdated() {
		
		RideDataCenter.CurrentRideViewData rideView = mApp.getCurrentRideViewData();
		
		setTxtHeartRateValue(mTxtHeartRate, rideView.heartRate);
		setTxtHeartRateValue(mTxtHeartRateMax, rideView.maxHeartRate);
	}
	
	@Override
	public void onRunTimeUpdated() {
		
		int runtime = mApp.getCurrentRideViewData().runTime;
		String time = UtilLocale.runtimeToString(runtime, UtilLocale.DateFmt.HMS_24);
		mTxtTime.setText(time);
	}
	
	@Override
	public void onSpeedDistanceAltitudeUpdated() {
		
		RideDataCenter.CurrentRideViewData rideView = mApp.getCurrentRideViewData();
		
		int altitude       = rideView.altitude;
		double currentSpeed = rideView.speed;
		double averageSpeed  = rideView.avgSpeed;
		double maxSpeed     = rideView.maxSpeed;
		double distance     = rideView.rideDistance;
		
		UtilDBG.i("[DEV] onSpeedDistanceAltitudeUpdated > altitude : " + altitude + ", currentSpeed : " + currentSpeed);
		
		// Unit labels are refreshed on every update, so a switch between metric and imperial shows
		// on the next speed update.
		updateUnitTextView();
		
		// Unlike onCSCDataUpdated, this path writes speed and distance whether or not the CSC
		// device is ready.
		updateCurrentSpeedText(currentSpeed);
		updateAvgSpeedText(averageSpeed);
		updateMaxSpeedText(maxSpeed);
		updateRideDistanceText(distance);
		updateAltitudeText(altitude);
		updateSpeedImageView(currentSpeed > averageSpeed);
	}
	
	@Override
	public void onSpeedAltitudeUpdated() {
		
		boolean bCSCReady = mBleWrapper.isDeviceCSCReady();
		
		// Acts only while the CSC device is not ready, so while it is ready the speed shown comes
		// only from the CSC and speed/distance/altitude callbacks.
		if (!bCSCReady) {
			updateCurrentSpeedText(mApp.getCurrentRideViewData().speed);
			updateAltitudeText(mApp.getCurrentRideViewData().altitude);
		}
	}
	
	@Override
	public void onGradeUpdated() {
		if (mTxtGrade != null) {
			mTxtGrade.setText(String.valueOf(mApp.getCurrentRideViewData().grade));
		}
	}
	
	@Override
	public void onPowerZonesUpdated() {
		if (mTxtHeartRateZone != null) {
			// The zone views show the same thresholds that turn the heart-rate and cadence values
			// red.
			mTxtHeartRateZone.setText(String.valueOf(mApp.getHeartRateAlertThreshold()));
		}
		if (mTxtCadenceZone != null) {
			mTxtCadenceZone.setText(String.valueOf(mApp.getCadenceAlertThreshold()));
		}
	}
	
	@Override
	public void onSpeedSignalReset() {
		// Both arrows get their day/night variants, so neither shows the plain active drawable.
		mImgViewAccelerate.setImageResource(mResIdArrowUp);
		mImgViewDecelerate.setImageResource(mResIdArrowDown);
	}
}
