/*
 * Collects one ride's live readings and trip totals, then publishes them to the screen. Sensor and
 * GPS code call the set, add and update methods: a set method stores the current reading, and the
 * matching update method folds it into running sums and maxima. The trip getters derive averages
 * and extremes from those sums. The updateRideView methods copy the figures into a shared
 * CurrentRideViewData, converting to miles and feet when the app is not metric, and then notify
 * every registered OnDataUpdatedListener. One instance per process is created lazily by
 * getInstance.
 */
package com.talnovik.panobike;

import com.belrenor.util.UtilCVT;
import com.belrenor.util.UtilDBG;

import java.util.ArrayList;
import java.util.List;

public class RideDataCenter {

	public static final int SPEED_VALUE_UNAVAILABLE = -1;  //sensor & gps
	public static final int CADENCE_VALUE_UNAVAILABLE = -1;  //sensor
	public static final int HEART_RATE_VALUE_UNAVAILABLE = -1;  //sensor
	public static final int DURATION_VALUE_UNAVAILABLE = -1;  //time
	public static final int ALTITUDE_VALUE_UNAVAILABLE = 9999;  //gps
	public static final int POWERZONE_HRM_MIN = 0; //sensor
	public static final int POWERZONE_HRM_MAX = 255; //sensor
	public static final int POWERZONE_CSC_MIN = 0; //sensor
	public static final int POWERZONE_CSC_MAX = 255; //sensor
	public static final int GRADE_VALUE_UNAVAILABLE = 9999;  //gps
	public static final int DISTANCE_VALUE_UNAVAILABLE = -1;  //sensor & gps
	
	public enum MAX_SPEED_CALCULATION_SOURCE {
		GPS,
		CSC_SENSOR,
	}
	
	/**
	 * Records which source produced the current sensor maximum speed; it is written only when
	 * updateSensorMaxSpeedInKm records a new maximum, and stays null until then.
	 */
	public MAX_SPEED_CALCULATION_SOURCE mMaxSpeedSource;
	
	/**
	 * Raised by addRideTime at every whole minute of ride time, and cleared only by
	 * resetTripValueInMinute.
	 */
	private boolean mNeedSaveTripValue = false;
	private int miAngleElevationCurrent;
	/**
	 * Baseline angle captured by initAngleElevationStartRecord; getCurrentGrade subtracts it while
	 * a recording is active.
	 */
	private int miAngleElevationStartRecord;
	/**
	 * Listeners are kept in registration order, and duplicates are kept too.
	 */
	private List<OnDataUpdatedListener> mListeners = new ArrayList<OnDataUpdatedListener>();
	private int miAltitudeInMeter;
	/**
	 * These start at 0 until resetMaxMinAltitude sets the sentinel pair that the trip altitude
	 * getters test for.
	 */
	private int miAltitudeMaxInMeter;
	private int miAltitudeMinInMeter;
	private static RideDataCenter mRideCenter;
	private int miHeartRate;
	private int miHeartRateMax;
	private int miHeartRateCount;
	/**
	 * The running sum and sample count used by getTripAverageHeartRate; the cadence pair below
	 * works the same way.
	 */
	private int miHeartRateAccumulator;
	private int miCadence;
	private int miCadenceMax;
	private int miCadenceAccumulator;
	private int miCadenceCount;
	private double mdSpeedInKm;
	private double mdSpeedMaxInKm;
	private double mdGpsSpeedInKm;
	private double mdGpsSpeedMaxInKm;
	private double mdSpeedAverageInKm;
	private double mdGpsSpeedAverageInKm;
	private double mdSensorDistanceInKm;
	private double mdGpsDistanceInKm;
	/**
	 * Whole seconds of ride time; this is the divisor of both average-speed formulas.
	 */
	private int miRideTimeInSecond;
	private String mStrSpeedDistanceCalMethod;
	/**
	 * Display copy of the figures, in the user's units, which listeners read after a notification.
	 */
	private CurrentRideViewData mCurrentRide;
	private App mApp;
	
	// UI Related Data
	public class CurrentRideViewData {
		// Speed, Distance
		public double speed = 0;
		public double avgSpeed = 0;
		public double maxSpeed = 0;
		public double rideDistance = 0;
		
		// Run Time
		public int runTime = 0;
		
		// Cadence
		public int cadence = 0;
		public int maxCadence = 0;
		public int avgCadence = 0;
		
		// Heart Rate
		public int heartRate = 0;
		public int maxHeartRate = 0;
		
		// Power
		public int power = 0;
		
		// Grade
		public int grade = 0;
		
		// Altitude
		public int altitude = 0;		
		
		/**
		 * Zeroes only this view copy; the sums, maxima and ride time in the outer object keep
		 * their values, and the next updateRideView call fills the fields again.
		 */
		public void resetAll() {
			speed = 0;
			avgSpeed = 0;
			maxSpeed = 0;
			rideDistance = 0;
			runTime = 0;
			cadence = 0;
			maxCadence = 0;
			avgCadence = 0;
			heartRate = 0;
			maxHeartRate = 0;
			power = 0;
			grade = 0;
			altitude = 0;
		}
	}
	
	// Methods
	public void addOnDataUpdatedListener(OnDataUpdatedListener listener) {
		// Adding the same listener twice makes it receive every notification twice.
		mListeners.add(listener);
	}

	public void releaseOnDataUpdatedListener(OnDataUpdatedListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Each notify method calls one callback on every listener, in registration order. A callback
	 * must not add or release a listener, because changing the ArrayList during the for-each loop
	 * throws ConcurrentModificationException.
	 */
	private void notifyCSCDataUpdated() {
		for (OnDataUpdatedListener listener : mListeners) {
			listener.onCSCDataUpdated();
		}
	}

	private void notifyHRMUpdated() {
		for (OnDataUpdatedListener listener : mListeners) {
			listener.onHRMUpdated();
		}
	}

	private void notifyRunTimeUpdated() {
		for (OnDataUpdatedListener listener : mListeners) {
			listener.onRunTimeUpdated();
		}
	}

	private void notifySpeedDistanceAltitudeUpdated() {
		for (OnDataUpdatedListener listener : mListeners) {
			listener.onSpeedDistanceAltitudeUpdated();
		}
	}

	private void notifySpeedAltitudeUpdated() {
		for (OnDataUpdatedListener listener : mListeners) {
			listener.onSpeedAltitudeUpdated();
		}
	}

	private void notifyGradeUpdated() {
		for (OnDataUpdatedListener listener : mListeners) {
			listener.onGradeUpdated();
		}
	}

	private void notifyPowerZonesUpdated() {
		for (OnDataUpdatedListener listener : mListeners) {
			listener.onPowerZonesUpdated();
		}
	}

	private void notifySpeedSignalReset() {
		for (OnDataUpdatedListener listener : mListeners) {
			listener.onSpeedSignalReset();
		}
	}
	
	private RideDataCenter(App app) {
		mApp = app;
		mCurrentRide = new CurrentRideViewData();
	}
	
	/**
	 * The app argument is used only on the first call; later calls return the existing instance
	 * and ignore it.
	 */
	public static RideDataCenter getInstance(App app) {
		if (mRideCenter == null)
			mRideCenter = new RideDataCenter(app);
		return mRideCenter;
	}
	
	/**
	 * Drops only the listeners; the singleton and all ride figures survive.
	 */
	public void releaseAll() {
		mListeners.clear();
	}
	
	/**
	 * Rejects the 9999 sentinel and a reading where both altitude and speed are exactly 0; for
	 * example, (0, 12.5) is still valid.
	 */
	public static boolean isValidAltitude(double dAltitude, double dSpeed) {
		return (dAltitude == RideDataCenter.ALTITUDE_VALUE_UNAVAILABLE ||
				(dAltitude == 0 && dSpeed == 0)) ? false : true;
	}
	
	/**
	 * Call this after saving trip values so the next whole minute can raise the flag again.
	 */
	public void resetTripValueInMinute() {
		mNeedSaveTripValue = false;
	}
	
	public boolean needSaveTripValue() {
		return mNeedSaveTripValue;
	}
	
	public void setSpeedDistanceCalMethod(String strMethodName) {
		mStrSpeedDistanceCalMethod = strMethodName;
	}
	
	public String getSpeedDistanceCalMethod() {
		return mStrSpeedDistanceCalMethod;
	}
	
	/**
	 * Pre-increments the seconds before mirroring them into the view data, so the 120th call shows
	 * 120 and raises the save flag, since 120 % 60 == 0.
	 */
	public void addRideTime() {
		updateRunTime(++miRideTimeInSecond);
		if (miRideTimeInSecond % 60 == 0) {
			mNeedSaveTripValue = true;
		}
	}
	
	/**
	 * Leaves mNeedSaveTripValue as it is; a flag raised before the reset is still pending.
	 */
	public void resetRideTime() {
		miRideTimeInSecond = 0;
		updateRunTime(0);
	}
	
	public int getRideTime() {
		return miRideTimeInSecond;
	}
	
	// altitude
	public void resetMaxMinAltitude() {
		// These are opposite extremes, so the first updateAltitude afterwards replaces both with
		// that reading.
		miAltitudeMaxInMeter = Integer.MIN_VALUE;
		miAltitudeMinInMeter = Integer.MAX_VALUE;
	}
	
	/**
	 * update max min altitude and set current altitude
	 * @param meter altitude in meter
	 */
	public void updateAltitude(int meter) {
		// For example, after a reset, readings of 50 then 40 leave max 50, min 40 and current 40.
		miAltitudeInMeter = meter;
		
		if (miAltitudeInMeter > miAltitudeMaxInMeter)
			miAltitudeMaxInMeter = miAltitudeInMeter;
		
		if (miAltitudeInMeter < miAltitudeMinInMeter)
			miAltitudeMinInMeter = miAltitudeInMeter;
	}
	
	/**
	 * Changes the current value only; the trip max and min are left untouched.
	 */
	public void setCurrentAltitude(int meter) {
		miAltitudeInMeter = meter;
	}
	
	public int getCurrentAltitude() {
		return miAltitudeInMeter;
	}
	
	// heart rate
	public void resetHeartRate() {
		// The current reading becomes -1 while the sums and max restart at 0, so
		// getTripAverageHeartRate and getTripMaxHeartRate return 0 until updateHeartRate runs.
		miHeartRate = HEART_RATE_VALUE_UNAVAILABLE;
		miHeartRateAccumulator = 0;
		miHeartRateCount = 0;
		miHeartRateMax = 0;
	}
	
	public void updateHeartRate() {
		// Folds whatever setCurrentHeartRate last stored into the sum, so the set must come first;
		// readings of 120 and 130 give a sum of 250 and a count of 2.
		miHeartRateAccumulator += miHeartRate;
		miHeartRateCount++;
		
		if (miHeartRate > miHeartRateMax)
			miHeartRateMax = miHeartRate;
	}
	
	public void setCurrentHeartRate(int heartRate) {
		miHeartRate = heartRate;
	}
	
	public int getCurrentHeartRate() {
		return miHeartRate;
	}
	
	// cadence
	public void resetCadence() {
		// Follows the same set-then-update pattern as heart rate.
		miCadence = CADENCE_VALUE_UNAVAILABLE;
		miCadenceAccumulator = 0;
		miCadenceCount = 0;
		miCadenceMax = 0;
	}
	
	public void updateCadence() {
		miCadenceAccumulator += miCadence;
		miCadenceCount++;
		
		if (miCadence > miCadenceMax)
			miCadenceMax = miCadence;
	}
	
	public void setCurrentCadence(int cadence) {
		miCadence = cadence;
	}
	
	public int getCurrentCadence() {
		return miCadence;
	}
	
	// sensor speed
	public void setSensorSpeedInKm(double speedInKm) {
		mdSpeedInKm = speedInKm;
	}
	
	public double getSensorSpeedInKm() {
		return mdSpeedInKm;
	}
	
	// gps speed
	public void setGpsSpeedInKm(double speedInKm) {
		mdGpsSpeedInKm = speedInKm;
	}

	public double getGpsSpeedInKm() {
		return mdGpsSpeedInKm;
	}
	
	public void initSpeed() {
		mdSpeedInKm = 0.0; //set current speed to zero
		mdGpsSpeedInKm = 0.0;
		// resetSpeed already zeroes both current speeds, so this call alone would have the same
		// effect.
		resetSpeed();
	}
	
	public void resetSpeed() {
		mdSpeedInKm = 0.0;
		mdSpeedMaxInKm = 0.0;
		mdSpeedAverageInKm = 0.0;
		mdGpsSpeedInKm = 0.0;
		mdGpsSpeedMaxInKm = 0.0;
		mdGpsSpeedAverageInKm = 0.0;
	}
	
	/**
	 * Compares the stored current sensor speed, so setSensorSpeedInKm must run before this.
	 */
	public void updateSensorMaxSpeedInKm(MAX_SPEED_CALCULATION_SOURCE source) {
		if (mdSpeedInKm > mdSpeedMaxInKm) {
			mdSpeedMaxInKm = mdSpeedInKm;
			
			mMaxSpeedSource = source;
		}
	}
	
	public void updateGpsMaxSpeedInKm() {
		if (mdGpsSpeedInKm > mdGpsSpeedMaxInKm) {
			mdGpsSpeedMaxInKm = mdGpsSpeedInKm;
		}
	}
	
	public void updateSensorSpeedAverageInKm() {
		if (miRideTimeInSecond != 0) {
			// Distance divided by seconds gives km per second, and times 3600 gives km/h; 5 km
			// over 900 s gives 5 / 900 * 3600 = 20 km/h.
			mdSpeedAverageInKm = mdSensorDistanceInKm / miRideTimeInSecond * 3600;
			
			// The average is capped at the recorded maximum, so with a maximum still at 0 the
			// average also reads 0.
			if (mdSpeedAverageInKm > mdSpeedMaxInKm)
				mdSpeedAverageInKm = mdSpeedMaxInKm;
		}
	}
	
	public void updateGpsSpeedAverageInKm() {
		if (miRideTimeInSecond != 0) {
			// Uses the GPS distance and GPS maximum, with the same formula and cap as the sensor
			// version.
			mdGpsSpeedAverageInKm = mdGpsDistanceInKm / miRideTimeInSecond * 3600;
			
			if (mdGpsSpeedAverageInKm > mdGpsSpeedMaxInKm)
				mdGpsSpeedAverageInKm = mdGpsSpeedMaxInKm;
		}
	}
	
	public double getSensorSpeedAverageInKm() {
		return mdSpeedAverageInKm;
	}
	
	public double getGpsSpeedAverageInKm() {
		return mdGpsSpeedAverageInKm;
	}
	
	public double getSensorSpeedMaxInKm() {
		return mdSpeedMaxInKm;
	}
	
	public double getGpsSpeedMaxInKm() {
		return mdGpsSpeedMaxInKm;
	}
	
	// sensor distance
	public void resetDistance() {
		// Clears both sensor and GPS totals together.
		mdSensorDistanceInKm = 0.0;
		mdGpsDistanceInKm = 0.0;
	}

	public void addSensorDistanceInKm(double distanceToAdd) {
		mdSensorDistanceInKm += distanceToAdd;
	}

	public double getSensorDistanceInKm() {
		return mdSensorDistanceInKm;
	}
	
	// gps distance
	public void addGpsDistanceInKm(double distanceToAdd) {
		mdGpsDistanceInKm += distanceToAdd;
	}

	public double getGpsDistanceInKm() {
		return mdGpsDistanceInKm;
	}
	
	public void setAngleElevationCurrent(int degree) {
		miAngleElevationCurrent = degree;
	}
	
	public void initAngleElevationStartRecord() {
		// Takes whatever angle was last set, so setAngleElevationCurrent should run before this.
		miAngleElevationStartRecord = miAngleElevationCurrent;
	}
	
	// RideDataCenter => getters, UI
	public int getCurrentGrade() {
		// While recording, paused or auto-paused, the result is relative to the start baseline
		// (current 5 and start 2 give 3); in any other state the raw angle is returned.
		return ((mApp.getRecordingStatus() == App.RIDE_RECORDING_STATUS.RECORDING ||
				 mApp.getRecordingStatus() == App.RIDE_RECORDING_STATUS.PAUSE ||
				 mApp.getRecordingStatus() == App.RIDE_RECORDING_STATUS.AUTO_PAUSE) ?
				 miAngleElevationCurrent - miAngleElevationStartRecord :
				 miAngleElevationCurrent);
	}
	
	public int getTripMaxAltitude() {
		// Only the min sentinel is checked, because the first update after a reset replaces both
		// max and min together.
		return ((miAltitudeMinInMeter == Integer.MAX_VALUE) ?
				RideDataCenter.ALTITUDE_VALUE_UNAVAILABLE :
				miAltitudeMaxInMeter);
	}
	
	public int getTripMinAltitude() {
		return ((miAltitudeMinInMeter == Integer.MAX_VALUE) ?
				RideDataCenter.ALTITUDE_VALUE_UNAVAILABLE :
				miAltitudeMinInMeter);
	}
	
	public int getTripAverageHeartRate() {
		// Integer division truncates, so a sum of 251 over 2 samples gives 125.
		return ((miHeartRateCount == 0) ?
				0 :
				miHeartRateAccumulator / miHeartRateCount);
	}
	
	public int getTripMaxHeartRate() {
		// The count guard hides the max until at least one sample has been folded in.
		return ((miHeartRateCount == 0) ?
				0 :
				miHeartRateMax);
	}
	
	public int getTripAverageCadence() {
		return ((miCadenceCount == 0) ?
				0 :
				miCadenceAccumulator / miCadenceCount);
	}
	
	public int getTripMaxCadence() {
		return ((miCadenceCount == 0) ?
				0 :
				miCadenceMax);
	}
	
	/**
	 * The trip getters report the sensor-based speed and distance, not the GPS ones.
	 */
	public double getTripAverageSpeed() {
		return mdSpeedAverageInKm;
	}
	
	public double getTripMaxSpeed() {
		return mdSpeedMaxInKm;
	}
	
	public double getTripDistance() {
		return mdSensorDistanceInKm;
	}
	
	public CurrentRideViewData getCurrentRideViewData() {
		return mCurrentRide;
	}
	
	// RideDataCenter => Update UI
	private void updateRunTime(int second) {
		// Sets the field only; listeners learn of it through updateRideViewRunTime.
		mCurrentRide.runTime = second;
	}
	
	public void updateRideViewGrade() {
		// Stores the grade from getCurrentGrade, so it depends on the recording status at the
		// moment of the call.
		mCurrentRide.grade = getCurrentGrade();
		notifyGradeUpdated();
	}
	
	public void updateRideViewRunTime() {
		notifyRunTimeUpdated();
	}
	
	public void updateRideViewPowerZones() {
		notifyPowerZonesUpdated();
	}
	
	public void resetRideViewSpeedSignal() {
		notifySpeedSignalReset();
	}
	
	public void updateRideViewHeartRate() {
		mCurrentRide.heartRate = miHeartRate;
		mCurrentRide.maxHeartRate = miHeartRateMax;
		notifyHRMUpdated();
	}
		
	private void updateRideViewSpeedAndDistance() {
		double currentSpeed, averageSpeed, maxSpeed, distance;
		// Stored values are always km; conversion happens only on the way to the view.
		if (mApp.isMetric()) {
			currentSpeed = mdSpeedInKm;
			averageSpeed = mdSpeedAverageInKm;
			maxSpeed = mdSpeedMaxInKm;
			distance = mdSensorDistanceInKm;
		} else {
			currentSpeed = UtilCVT.kmToMile(mdSpeedInKm);
			averageSpeed = UtilCVT.kmToMile(mdSpeedAverageInKm);
			maxSpeed = UtilCVT.kmToMile(mdSpeedMaxInKm);
			distance = UtilCVT.kmToMile(mdSensorDistanceInKm);
		}
		mCurrentRide.speed = currentSpeed;
		mCurrentRide.avgSpeed = averageSpeed;
		mCurrentRide.maxSpeed = maxSpeed;
		mCurrentRide.rideDistance = distance;
	}
	
	public void updateRideViewSpeedDistanceAltitude() {
		// Altitude first
		if (mApp.isMetric()) {
			mCurrentRide.altitude = miAltitudeInMeter;
		} else {
			// The cast truncates, so 100 m, about 328.08 ft, is shown as 328.
			mCurrentRide.altitude = (int)UtilCVT.meterToFeet((double)miAltitudeInMeter);
		}
		
		// Speed, Distance
		updateRideViewSpeedAndDistance();

		// Notifies only after both altitude and speed have been written, so listeners read a
		// consistent set.
		notifySpeedDistanceAltitudeUpdated();
	}
	
	public void updateCscAndRelatedData(boolean hasSpeedAndCadenceSignal) {
		// Without a CSC signal, the speed, distance and cadence view fields keep their previous
		// values.
		if (hasSpeedAndCadenceSignal) {
			updateRideViewSpeedAndDistance();
		}
		if (hasSpeedAndCadenceSignal) {
			mCurrentRide.cadence = miCadence;
			mCurrentRide.maxCadence = miCadenceMax;
			mCurrentRide.avgCadence = getTripAverageCadence();
		}
		
		// Listeners are notified even without a signal, so they can redraw a no-signal state.
		notifyCSCDataUpdated();
	}
	
	public void updateSpeedAndAltitudeCountOnGps(boolean hasSpeedAndCadenceSignal) {
		// GPS writes the view speed and altitude only when no CSC signal is present, which leaves
		// speed to the sensor when one exists; it copies the value held in mdSpeedInKm.
		if (!hasSpeedAndCadenceSignal) {
			int altitude;
			double currentSpeed;
			if (mApp.isMetric()) {
				altitude = miAltitudeInMeter;
				currentSpeed = mdSpeedInKm;
			} else {
				altitude = (int)UtilCVT.meterToFeet((double)miAltitudeInMeter);
				currentSpeed = UtilCVT.kmToMile(mdSpeedInKm);
			}
	
			mCurrentRide.speed = currentSpeed;
			mCurrentRide.altitude = altitude;
		}
		// Logs the raw metric values whether or not the view was updated.
		UtilDBG.i("[ALEX] updateSpeedAndAltitudeCountOnGps > altitude : " + 
				miAltitudeInMeter + ", currentSpeed : " + mdSpeedInKm);
		notifySpeedAltitudeUpdated();
	}

	// Interface
	public interface OnDataUpdatedListener {
		/**
		 * Callbacks run synchronously on the thread that called the matching RideDataCenter
		 * method.
		 */
		void onCSCDataUpdated();
		void onSpeedDistanceAltitudeUpdated();
		void onSpeedAltitudeUpdated();
		void onHRMUpdated();
		void onRunTimeUpdated();
		void onGradeUpdated();
		void onPowerZonesUpdated();
		void onSpeedSignalReset();
	}
	
}
