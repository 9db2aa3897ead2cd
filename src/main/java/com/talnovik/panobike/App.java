/*
 * Acts as the process-wide hub for a cycling app: it opens the SQLite store, keeps the primary
 * user's profile, runs the lifecycle of the trip being recorded, and forwards sensor readings to
 * the RideDataCenter singleton. Activities register themselves through setActivityStart and
 * setActivityMainAndFragmentHistory, and callbacks from MXWCloudManager come back through this
 * class to reach them. initDatabase must run before any method that touches mDatabase or mUser,
 * because it opens the database (running onCreate or onUpgrade) and then loads the user. Trip
 * edits run on worker threads guarded by the volatile mbRideDataHistoryIsSaving flag, while
 * one-second timers and mHandler bring the results back to the main thread.
 */
package com.talnovik.panobike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;
import com.belrenor.cloud.FBAccessTokenKeeper;
import com.belrenor.cloud.MXWCloudWrapper;
import com.belrenor.cloud.WeiboAccessTokenKeeper;
import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilExceptionHandler;
import com.belrenor.util.UtilLocale;
import com.belrenor.util.UtilTime;
import com.talnovik.panobike.data.BikeComData;
import com.talnovik.panobike.data.DBBikeCom;
import com.talnovik.panobike.data.DBHeartRateSensor;
import com.talnovik.panobike.data.DBLocation;
import com.talnovik.panobike.data.DBMember;
import com.talnovik.panobike.data.DBPowerSensor;
import com.talnovik.panobike.data.DBSpdCadSensor;
import com.talnovik.panobike.data.DBTrip;
import com.talnovik.panobike.data.DBValues;
import com.talnovik.panobike.data.HeartRateSensorData;
import com.talnovik.panobike.data.MXWCloudManager;
import com.talnovik.panobike.data.MemberData;
import com.talnovik.panobike.data.PrimaryUser;
import com.talnovik.panobike.data.RideData;
import com.talnovik.panobike.data.RideGroup;
import com.talnovik.panobike.data.SpdCadSensorData;
import com.talnovik.panobike.data.TripData;
import com.talnovik.panobike.data.TripValueData;
import com.talnovik.panobike.fragment.FragmentHistory;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields here live for the whole process, so the activity and fragment references are only as
 * current as the last setter call. Most methods check the activity for null before using it,
 * though some expect ActivityMain to be set.
 */
public class App extends Application {
	
	public static final String DEFAULT_HR_DEVICE = "PanoBike BLE HRM";
	public static final String DEFAULT_CSC_DEVICE = "PanoBike BLE CSS";
	
	/**
	 * Profile defaults and allowed ranges for weight and height in metric and imperial units;
	 * nothing in this class enforces them.
	 */
	public static final int PROFILE_WEIGHT_DEF = 60;
	public static final int PROFILE_WEIGHT_KG_MAX = 250;
	public static final int PROFILE_WEIGHT_KG_MIN = 20;
	public static final int PROFILE_WEIGHT_LBS_MAX = 600;
	public static final int PROFILE_WEIGHT_LBS_MIN = 40;
	
	public static final int PROFILE_HEIGHT_DEF = 170;
	public static final int PROFILE_HEIGHT_CM_MAX = 250; 
	public static final int PROFILE_HEIGHT_CM_MIN = 100;
	public static final int PROFILE_HEIGHT_FT_MAX = 7;
	public static final int PROFILE_HEIGHT_FT_MIN = 0;
	public static final int PROFILE_HEIGHT_INCH_MAX = 11;
	public static final int PROFILE_HEIGHT_INCH_MIN = 0;
	
	public static final String SEX_MALE = "male";
	public static final String SEX_FEMALE = "female";
	public static final String USER_PHOTO_FILE_NAME = "user_photo.png";

	private String mStrRideDataTitle;
	private String mStrAddressRideStart;
	private String mStrAddressRideEnd;
	private String mStrAddressRideCurrentLocation;
	private Calendar mCalendarRideStart;
	private Calendar mCalendarRideEnd;
	private Calendar mCalendarRideCurrentLocation;
	private int miHeartRateAlertThreshold;
	private int miCadenceAlertThreshold;
	
	/**
	 * Name of the private SharedPreferences file. onCreate reads the alert thresholds from it,
	 * saveAppData writes them, and backupDBMember reads the older profile keys below during the
	 * version 2 migration.
	 */
	private final String PREFERENCE_KEY = "com.talnovik.panobike.preferences";
	private SharedPreferences mSharedPref;

	private final static String SPEED_DISTANCE_CAL_METHOD = "speed distance calculation method";
	private final static String USER_FIRST_NAME = "user first Name";
	private final static String USER_LAST_NAME ="user last Name";
	private final static String USER_EMAIL ="user email";
	private final static String USER_HEIGHT_IN_CM ="user height in cm";
	private final static String USER_WEIGHT_IN_KG ="user weight in kg";
	private final static String HEART_RATE_ALERT_THRESHOLD ="heart rate alert threshold";
	private final static String CADENCE_ALERT_THRESHOLD ="cadence alert threshold";
	private final static String DISTANCE_UNIT = "distance unit";
	
	private static final Uri URL = Uri.parse("https://play.google.com/store/apps/details?id=com.talnovik.panobike");
	
	public static final String DISTANCE_UNIT_KM = "km";
	public static final String DISTANCE_UNIT_MILE = "mile";
	
	
	/**
	 * Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade with the stored and new versions;
	 * checkNewVersion only migrates when the new version is 2.
	 */
	public static final String DB_FILE_NAME = "ride_data_route.db";
	private static final int DB_VERSION = 2;
	
//Ride Data Table
  public static final String DB_TABLE_RIDE_DATA = "ride_data";	
  /**
   * Column names of the version 1 ride table. backupTripData reads that table by column position,
   * not by these names, so the column order is what counts.
   */
  public static final String DB_TABLE_RIDE_DATA_COLUMN_IS_DELETED = "is_deleted";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_IS_SYNCED = "is_synced_with_server";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_TIME_INSERTED = "time_inserted";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_TIME_MODIFIED = "time_modified";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_ROUTE_ID = "route_id";  
  public static final String DB_TABLE_RIDE_DATA_COLUMN_ROUTE_TITLE = "route_title";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_HEART_RATE_DEVICE_NAME = "heart_rate_device_name";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_HEART_RATE_DEVICE_MAC_ADDRESS = "heart_rate_device_mac_address";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_CSC_DEVICE_NAME = "csc_rate_device_name";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_CSC_DEVICE_MAC_ADDRESS = "csc_device_mac_address";  
  public static final String DB_TABLE_RIDE_DATA_COLUMN_YEAR_START = "year_start";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_MONTH_START = "month_start";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_DAY_START = "day_start";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_HOUR_START = "hour_start";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_MINUTE_START = "minute_start";  
  public static final String DB_TABLE_RIDE_DATA_COLUMN_YEAR_END = "year_end";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_MONTH_END = "month_end";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_DAY_END = "day_end";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_HOUR_END = "hour_end";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_MINUTE_END = "minute_end";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_DURATION_IN_SECOND = "duration_in_second";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_SPEED_AVERAGE_IN_KM = "speed_average_in_km";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_SPEED_MAX_IN_KM = "speed_max_in_km";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_DISTANCE_IN_KM = "distance_in_km";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_HEART_RATE_AVERAGE = "heart_rate_average";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_HEART_RATE_MAX = "heart_rate_max";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_CADENCE_AVERAGE = "cadence_average";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_CADENCE_MAX = "cadence_max";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_ALTITUDE_MAX_IN_METER = "altitude_max_in_meter";
  public static final String DB_TABLE_RIDE_DATA_COLUMN_ALTITUDE_MIN_IN_METER = "altitude_min_in_meter";
  
  
//Ride Route Table, first format
  public static final String DB_TABLE_NAME = "ride_route";
  /**
   * Names for the first route table format; no code in this class queries it.
   */
  public static final String DB_TABLE_COLUMN_SN = "location_serial_num";
  public static final String DB_TABLE_COLUMN_GEO_LAT = "geo_lat";
  public static final String DB_TABLE_COLUMN_GEO_LNG = "geo_lng";
  
//Ride Route Table, one table per ride; migrated and dropped on upgrade to version 2
  public static final String DB_TABLE_RIDE_ROUTE = "ride_route_new_format";
  /**
   * Each version 1 ride stored its route in a table named this prefix plus the ride id, so ride 7
   * used "ride_route_new_format7". backupTripData copies it and then drops it.
   */
  public static final String DB_TABLE_RIDE_ROUTE_COLUMN_SN = "location_serial_num";
  public static final String DB_TABLE_RIDE_ROUTE_COLUMN_GEO_LAT = "geo_lat";
  public static final String DB_TABLE_RIDE_ROUTE_COLUMN_GEO_LNG = ("geo_lng");
  public static final String DB_TABLE_RIDE_ROUTE_COLUMN_DURATION_IN_SECOND = ("duration_in_second");
  public static final String DB_TABLE_RIDE_ROUTE_COLUMN_SPEED_IN_KM = ("speed");
  public static final String DB_TABLE_RIDE_ROUTE_COLUMN_ALTITUDE_IN_METER = ("altitude");
  public static final String DB_TABLE_RIDE_ROUTE_COLUMN_DISTANCE_IN_KM = ("distance");
  public static final String DB_TABLE_RIDE_ROUTE_COLUMN_HEART_RATE = ("heart_rate");
  public static final String DB_TABLE_RIDE_ROUTE_COLUMN_CADENCE = ("cadence");
  public static final String DB_TABLE_RIDE_ROUTE_COLUMN_GRADE = ("grade");
  
  
//Ride Group Table
  public static final String DB_TABLE_RIDE_GROUP = "ride_group";
//is_selected marks the currently selected group.
  public static final String DB_TABLE_RIDE_GROUP_COLUMN_GROUP_SN = "group_serial_num";
  /**
   * Columns of the ride_group table in the order readRideGroup creates them; its cursor reads
   * position 0 as the serial, 1 as the name and 6 as the selected flag.
   */
  public static final String DB_TABLE_RIDE_GROUP_COLUMN_GROUP_NAME = "group_name";
  public static final String DB_TABLE_RIDE_GROUP_COLUMN_TIME_INSERTED = "time_inserted";
  public static final String DB_TABLE_RIDE_GROUP_COLUMN_TIME_MODIFIED = "time_modified";
  public static final String DB_TABLE_RIDE_GROUP_COLUMN_IS_SYNCED = "is_synced_with_server";  
  public static final String DB_TABLE_RIDE_GROUP_COLUMN_IS_DELETED = "is_deleted";  
  public static final String DB_TABLE_RIDE_GROUP_COLUMN_IS_SELECTED = "is_selected";
  
    
//Ride Group Member Table
  public static final String DB_TABLE_RIDE_GROUP_MEMBER = "ride_group_member";  
  /**
   * Each group's members sit in their own table named this prefix plus the group serial, with the
   * member serial at position 0 and the name at position 1.
   */
  public static final String DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_SN = "member_serial_num";
  public static final String DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_NAME = "member_name";
  
// user login
  public enum LOGIN_WEBSITE { FACEBOOK, WEIBO, NONE };
  /**
   * Starts as true, so loginCompleted restores the cloud profile only after something calls
   * setFirstLaunchFinish(false).
   */
  private boolean mIsFirstLaunchFinish = true;
  private PrimaryUser mUser;
  private MXWCloudManager mCloudManager;
  
// ride record
  private ArrayList<LatLng> mListLatLngRideRouteToShow;
  /**
   * Set on a worker thread by readRideRouteAndShowFragmentRideDataDetail and read on the main
   * thread when mHandler gets SHOW_FRAGMENT_RIDE_DATA_DETAIL; the message is sent only after both
   * fields are written.
   */
  private int miIndexRideDataToShow;
  public ArrayList<RideGroup> mListRideGroup;
  public boolean mbShowAltitude;
  /**
   * Highest group serial in ride_group, or -1 when there is none; addRideGroupForDebug adds one
   * before each insert.
   */
  private int miLastRideGroupSerialNum;
  public double mdGpsSpeedNotAveraged;
  public long mlGpsTimeSliceStart;
  // auto pause
  public boolean mbAutoPause;	
  
// tracelocation
  private ArrayList<LatLng> mListTripLatLng = new ArrayList<LatLng>();
  /**
   * State of the trip being recorded. mLocalTripId is the local row id from DBTrip.createNewTrip
   * and is 0 when no trip is open; route points and per-minute values are stored under it.
   */
  private TripData mTripData;
  private long mLocalTripId;
  /**
   * Running sums for the current per-minute bucket, with mTripValueCount holding the number of
   * samples in it. mTripValueIndex numbers the buckets of the trip starting at 1.
   */
  private int mAltitudeInMinute; 
  private int mCadenceInMinute;
  private double mDistanceInMinute;
  private int mGradeInMinute;
  private int mHeartRateInMinute;
  private int mPowerInMinute;
  private double mSpeedInMinute;
  private int mTripValueIndex;
  private int mTripValueCount;
  /**
   * Trip history, newest first, filled from DBTrip by readRideDataHistory. Index-based methods
   * such as getTripHistory and saveRideDataHistoryAfterDeleteItems index into this list.
   */
  private ArrayList<TripData> mListTripHistory;
  
// DB
  private SQLiteDatabase mDatabase;
  /**
   * Created in onCreate, but the database is only opened later by initDatabase.
   */
  private HistoryRideRouteDbOpenHelper mRideRouteDbOpenHelper;
  
// Cloud
  private boolean mIsMXWCloudUpgraded;

// Activity
  private ActivityStart mActivityStart;
  /**
   * Set from outside and never cleared here, so they keep pointing at whichever activity and
   * fragment were passed last.
   */
  private ActivityMain mActivityMain;
  private FragmentHistory mFragmentHistory;
  
  private RideDataCenter mRideCenter;
  private RIDE_RECORDING_STATUS mRecordingStatus;
  
  /**
   * Volatile because worker threads, Timer threads and the main thread all read or write it. It is
   * true while a rename or delete runs, and each check method polls it before going on.
   */
  private volatile boolean mbRideDataHistoryIsSaving = false;
  private ProgressDialog mProgressDlgSavingRideDataHistory;

// Progress Dialog
  private ProgressDialog mProgressDlg;

  
  
  /**
   * Sets up debug logging, locale and a default uncaught-exception handler labelled with the
   * version name, or "version name unknown" if the package lookup fails. It then takes the
   * RideDataCenter and MXWCloudManager singletons, builds the open helper without opening the
   * database, and loads both alert thresholds, each defaulting to 120.
   */
  @Override
  public void onCreate() {
  	super.onCreate();
  	
  	// The manifest's debuggable flag decides the mode passed to UtilDBG.init.
  	boolean isDebuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
		UtilDBG.init(isDebuggable, getApplicationContext());
		UtilLocale.init(getResources());
		PackageInfo pInfo = null;
		try {
			pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
		UtilExceptionHandler eh = new UtilExceptionHandler(pInfo != null ? pInfo.versionName : "version name unknown");
		Thread.setDefaultUncaughtExceptionHandler(eh);
  	
  	mRideCenter = RideDataCenter.getInstance(App.this);
		mSharedPref = this.getSharedPreferences(PREFERENCE_KEY, MODE_PRIVATE);
		mRideRouteDbOpenHelper = new HistoryRideRouteDbOpenHelper(this, DB_FILE_NAME, null, DB_VERSION);
		mCloudManager = MXWCloudManager.getInstance(App.this);

		miHeartRateAlertThreshold = mSharedPref.getInt(HEART_RATE_ALERT_THRESHOLD, 120);
		miCadenceAlertThreshold = mSharedPref.getInt(CADENCE_ALERT_THRESHOLD, 120);
  }
  
  /**
   * ActivityStart is preferred over ActivityMain wherever a dialog host is needed.
   */
  public void setActivityStart(ActivityStart activity) { mActivityStart = activity; }
  
  /**
   * Marks the cloud as upgraded and, if an activity is registered, shows a dialog whose OK button
   * opens the URL constant in a browser and finishes that activity. With no activity registered,
   * only the flag is set.
   */
  public void setMXWCloudUpgraded() {
  	mIsMXWCloudUpgraded = true;
  	
  	Activity activity = null;
  	if (mActivityStart != null) {
  		activity = mActivityStart;
  	} else if (mActivityMain != null) {
  		activity = mActivityMain;
  	}
  	
  	if (activity != null) {
  		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
  		dialog.setTitle(R.string.cloud_upgraded_title);
  		dialog.setMessage(R.string.cloud_upgraded_msg);
  		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The activity is looked up again when the button is pressed, because the
					// registered activity may have changed since the dialog was built.
					Activity activity = null;
					if (mActivityStart != null) {
						activity = mActivityStart;
					} else if (mActivityMain != null) {
						activity = mActivityMain;
					}
					
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, URL);
					activity.startActivity(browserIntent);
					activity.finish();
				}});
  		dialog.show();
  	}
  }
  
  public boolean isMXWCloudUpgraded() { return mIsMXWCloudUpgraded; }
  
  public boolean isFirstLaunchFinish() { return mIsFirstLaunchFinish; }
  public void setFirstLaunchFinish(boolean is) { mIsFirstLaunchFinish = is; }
  
	/**
	 * Same as setFirstLaunchFinish(true).
	 */
	public void finishFirstLaunch() {
		setFirstLaunchFinish(true);
	}
  
	/**
	 * getWritableDatabase creates or upgrades the file, which runs the helper's onCreate or
	 * onUpgrade inside this call, before initPrimaryUser reads the member table. If onUpgrade ran,
	 * backupDBMember has already set mUser, so initPrimaryUser skips its load and its call to
	 * loginCloud.
	 */
	public void initDatabase() {
		mDatabase = mRideRouteDbOpenHelper.getWritableDatabase();
		initPrimaryUser();
	}
	
	public void closeDatabase() {
		if (mDatabase != null)
			mDatabase.close();
	}
	
	public MXWCloudManager getMXWCloudManager() {
		return mCloudManager;
	}
	
	public void requestNewPassword(Activity activity, String email) {
		mCloudManager.requestNewPassword(activity, email);
	}

	/**
	 * Shows the login dialog, asks the cloud to register the account and sets the local email at
	 * once. The credentials are stored through MXWCloudWrapper only when ActivityStart is
	 * registered. The dialog is hidden by loginCompleted or loginFailed.
	 */
	public void signupUser(String email, String password) {
		showLoginProgress();
		
		mCloudManager.registerUser(email, password);
		mUser.email = email;
		
		if (mActivityStart != null)
			MXWCloudWrapper.writeUserAccount(mActivityStart, email, password);
	}

	/**
	 * Same flow as signupUser but calls loginUser on the cloud manager; mUser must already exist,
	 * so initDatabase has to run first.
	 */
	public void loginUser(String email, String password) {
		showLoginProgress();
		
		mCloudManager.loginUser(email, password);
		mUser.email = email;
		
		if (mActivityStart != null)
			MXWCloudWrapper.writeUserAccount(mActivityStart, email, password);
	}
	
	/**
	 * Social login passes only the network type and user id; the email is left alone.
	 */
	public void connectSocial(String socialType, String uid) {
		showLoginProgress();
		
		mCloudManager.connectSocial(socialType, uid);
	}
	
	/**
	 * The profile is restored only when ActivityStart is registered and the first launch is marked
	 * unfinished. Otherwise the call just hides the progress dialog.
	 */
	public void loginCompleted() {
		UtilDBG.d("[DEV] loginCompleted");
		hideProgress();
		
		if (mActivityStart != null && !isFirstLaunchFinish())
			mCloudManager.startRestoreUserProfile(mDatabase, mUser.userGuid);
	}
	
	/**
	 * The error code goes unchanged to ActivityStart; without that activity the failure only
	 * clears the dialog.
	 */
	public void loginFailed(int errorCode) {
		UtilDBG.d("[DEV] loginFailed");
		
		hideProgress();
		
		if (mActivityStart != null)
			mActivityStart.loginFailed(errorCode);
	}
	
	/**
	 * Runs only when the cloud wrapper has no auth token. It tries the stored Facebook uid first,
	 * then the Weibo uid, then the saved email and password, and uses the first one that is not
	 * empty. With none stored, no login is attempted.
	 */
	private void loginCloud() {
		MXWCloudWrapper cloudWrapper = MXWCloudWrapper.getInstance(App.this);
		if (cloudWrapper.getAuthToken() == null) {
			String fb_uid = FBAccessTokenKeeper.getUid(App.this);
			String wb_uid = WeiboAccessTokenKeeper.getUid(App.this);
			String email = MXWCloudWrapper.getEmail(App.this);
			String password = MXWCloudWrapper.getPassword(App.this);
			
			if (!fb_uid.equals(""))			mCloudManager.connectSocial("facebook", fb_uid);
			else if (!wb_uid.equals(""))	mCloudManager.connectSocial("weibo", wb_uid);
			else if (!email.equals(""))		mCloudManager.loginUser(email, password);
			
			UtilDBG.d("[DEV] App > loginCloud - fb_uid:" + fb_uid + ", wb_uid" + wb_uid + ", email" + email);
		}
	}
  
	public PrimaryUser getPrimaryUser() {
		return mUser;
	}
	
  /**
   * Shows nothing while another dialog is held in mProgressDlg, so repeated login calls do not
   * stack dialogs. hideProgress clears the field so the next call can show one again.
   */
  private void showLoginProgress() {
  	if (mActivityStart != null && mProgressDlg == null) {
  		String content = this.getResources().getString(R.string.progress_login_waiting);
  		mProgressDlg = ProgressDialog.show(mActivityStart, null, content);
  	}
  }
  
  private void showProfileProgress() {
  	if (mActivityStart != null) {
  		String content = this.getResources().getString(R.string.progress_get_user_profile);
  		mProgressDlg = ProgressDialog.show(mActivityStart, null, content);
  	}
  }
  
  private void showRestoreProgress() {
  	if (mActivityMain != null) {
  		String content = this.getResources().getString(R.string.progress_restore_data_waiting);
  		mProgressDlg = ProgressDialog.show(mActivityMain, null, content);
  	}
  }
  
  /**
   * Dismisses whichever dialog the show methods last stored and sets the field to null.
   */
  private void hideProgress() {
  	if (mProgressDlg != null) {
  		mProgressDlg.dismiss();
  		mProgressDlg = null;
  	}
  }
  
  /**
   * A userGuid of -1 skips the restore. Otherwise sensor data is restored for that user into the
   * local database.
   */
  public void startRestoreBleSensorData() {
  	if (mUser.userGuid != -1l)
  		mCloudManager.startRestoreBleSensorData(mDatabase, mUser.userGuid);
  }
  
  /**
   * Same -1 guard. The restore dialog appears on ActivityMain and stays until
   * restoreDatabaseFinish hides it.
   */
  public void startRestoreTripData() {
  	if (mUser.userGuid != -1l) {
  		showRestoreProgress();
  		mCloudManager.startRestoreTripData(mDatabase, mUser.userGuid);
  	}
  }
  
  /**
   * Rebuilds the history list from the database and tells ActivityMain to redraw it, then hides
   * the restore dialog and refreshes the sync time. updateRideDataHistory calls ActivityMain
   * without a null check, so this expects that activity to be registered.
   */
  public void restoreDatabaseFinish() {
  	updateRideDataHistory();
  	UtilDBG.w("[DEV] App > restoreDatabaseFinish $$$$$$$$$$$");
		hideProgress();
  	updateLastSyncTimestamp();
  }
  
  public void updateLastSyncTimestamp() {
  	if (mActivityMain != null)
  		mActivityMain.updateLastSyncTimestamp();
  }
  
  /**
   * Without ActivityMain the current Unix time comes back instead of a stored one.
   */
  public long getLastSyncTimestamp() {
  	return (mActivityMain == null) ? UtilTime.currentUnixTime() : mActivityMain.getLastSyncTimestamp();
  }
  
//xxxxxxxxxxxxxxxxxxxxxxxxxxx PRIMARY USER xxxxxxxxxxxxxxxxxxxxxxxxxxxx  
	private void initPrimaryUser() {
		// Loads the profile only once, on the first call, copying every stored member field into
		// the PrimaryUser singleton and then trying an automatic cloud login. Later calls leave
		// mUser as it is.
		if (mUser == null) {
			MemberData member = DBMember.getPrimaryUserData(mDatabase);
			
			mUser = PrimaryUser.getInstance();
			mUser.firstName = member.firstName;
			mUser.lastName = member.lastName;
			mUser.photo_raw = member.photo_raw;
			mUser.email = member.email;
			mUser.sex = member.sex;
			mUser.birthday = member.birthday;
			mUser.heightInCM = member.heightInCM;
			mUser.weightInKG = member.weightInKG;
			mUser.unit = member.unit;
			mUser.isMetric = member.isMetric;
			mUser.userGuid = member.userGuid;
			mUser.remoteId = member.remoteId;
			mUser.timeStampInserted = member.timeStampInserted;
			mUser.timeStampModified = member.timeStampModified;
			
			loginCloud();
		}
	}
  
  public long getUserBirthdayUnixTime() { return mUser.birthday; }
  public float getUserHeightInCM() { return mUser.heightInCM; }
  public float getUserWeightInKG() { return mUser.weightInKG; }
  /**
   * Metric only when the stored flag is exactly METRIC.
   */
  public boolean isMetric() { return mUser.isMetric == MemberData.METRIC; }
  
  // Set User Profile
  public void setUserFirstName(String firstname) {
  	// Null is stored as an empty string, so later code can call string methods on these fields.
  	mUser.firstName = (firstname == null) ? "" : firstname;
  }
  
  public void setUserLastName(String lastname) {
  	mUser.lastName = (lastname == null) ? "" : lastname;
  }
  
  public void setUserEmail(String email) {
  	mUser.email = (email == null) ? "" : email;
  }
  
  /**
   * Anything other than exactly "male", including null, is stored as FEMALE.
   */
  public void setUserSex(String sex) {
  	if (sex != null && sex.equals(SEX_MALE))
  		mUser.sex = MemberData.MALE;
  	else
  		mUser.sex = MemberData.FEMALE;
  }
  
  /**
   * Birthday in the same Unix-time unit the getter returns; no conversion is done.
   */
  public void setUserBirthdayUnix(long birthday) { 
  	mUser.birthday = birthday; 
  }
  
  public void setUserGuid(long userGuid) { 
  	mUser.userGuid = userGuid; 
  }
  
  // Upload user photo to cloud
  public void uploadUserAvatar(File avatarFile) {
  	// A null file is ignored. The upload goes out under the current userGuid.
  	if (avatarFile != null) {
  		mCloudManager.uploadUserAvatar(mUser.userGuid, avatarFile);
  	}
  }
  
  // Save user profile to local DB and Cloud
  public void savePrimaryUserData() {
  	// The local save comes first, then the cloud save, then ActivityMain refreshes the distance
  	// unit, drawer photo and user name, if it is registered.
  	DBMember.saveUserData(mDatabase, mUser);
  	mCloudManager.savePrimaryUserData(mDatabase, mUser);
  	
		if (mActivityMain != null) {
			mActivityMain.updateDistanceUnit();
			mActivityMain.updateDrawerUserPhoto();
			mActivityMain.updateDrawerUsername();
		}
  }
  
  /**
   * Copies the restored profile into mUser and saves it locally. photo_raw and the insert and
   * modify timestamps keep their local values. ActivityStart is told the restore is done.
   */
  public void restoreUserProfileCompleted(MemberData user) {
  	UtilDBG.d("[DEV] App > restorePrimaryUserData - userGuid = " + user.userGuid);
  	mUser.firstName = user.firstName;
  	mUser.lastName = user.lastName;
  	mUser.email = user.email;
  	mUser.sex = user.sex;
  	mUser.birthday = user.birthday;
  	mUser.heightInCM = user.heightInCM;
  	mUser.weightInKG = user.weightInKG;
  	mUser.unit = user.unit;
  	mUser.isMetric = user.isMetric;
  	mUser.remoteId = user.remoteId;
  	mUser.userGuid = user.userGuid;
  	DBMember.saveUserData(mDatabase, mUser);
  	
  	if (mActivityStart != null) {
  		mActivityStart.restoreUserProfileFinish();
  	}
  }
  
  /**
   * Calls the same finish callback as on success, so the start flow goes on whether or not the
   * restore worked.
   */
  public void restoreUserProfileFailed() {
  	if (mActivityStart != null)
  		mActivityStart.restoreUserProfileFinish();
  }
  
  public void setRecordingStatus(RIDE_RECORDING_STATUS status) {
  	mRecordingStatus = status;
  }
  
  public RIDE_RECORDING_STATUS getRecordingStatus() {
  	return mRecordingStatus;
  }
  
  /**
   * Only a STOP status opens a new trip. From PAUSE or AUTO_PAUSE the current trip goes on, and if
   * no status has been set yet, nothing happens.
   */
  public void startRecording() {
  	if (mRecordingStatus == RIDE_RECORDING_STATUS.STOP) {
  		initNewTrip();
  	}
  }
  
  /**
   * Reads the list again before notifying ActivityMain so the view gets the fresh list; it
   * dereferences mActivityMain directly.
   */
  public void updateRideDataHistory() {
  	readRideDataHistory();
  	mActivityMain.updateRideDataHistory();
  }
  
  public void readRideDataHistory() {
  	mListTripHistory = DBTrip.getTripDataList(mDatabase);
  }
  
  public ArrayList<TripData> getTripHistoryList() {
  	return mListTripHistory;
  }
  
  /**
   * An index past the end gives null. A negative index is not checked and goes straight to
   * ArrayList.get.
   */
  public TripData getTripHistory(int index) {
  	if (index >= mListTripHistory.size())
  		return null;
  	return  mListTripHistory.get(index);
  }
  
  public int sizeOfTripHistory() { return mListTripHistory.size(); }
  
  /**
   * Replaces the list entry only; the database is not changed.
   */
  public void setTripHistory(int index, TripData trip) {
	  mListTripHistory.set(index, trip);
  }
  
  /**
   * Clears the trip id, object and calendars so no more points or values are tied to the finished
   * trip.
   */
  private void resetTripData() {
    mLocalTripId = 0;
    mTripData = null;
    mCalendarRideStart = null;
    mCalendarRideEnd = null;
  }
  
  /**
   * Removes the trip row with its route points and per-minute values, and only while a trip id is
   * held. After saveTripDataToDB resets the id to 0, this does nothing until the next trip starts.
   */
  public void removeCurrentRide() {
  	UtilDBG.w("[DEV] removeCurrentRide > mLocalTripId = " + mLocalTripId);
  	if (mLocalTripId != 0) {
  		DBTrip.deleteByLocalId(mDatabase, mLocalTripId);
  		deleteTripPointsAndValues(mLocalTripId);
  		resetTripData();
  	}
  }
  
  /**
   * Creates the trip row at the start so that route points and per-minute values can be keyed by
   * mLocalTripId from the first sample. The end time is set to the begin time plus one second and
   * the run time to 1 second until updateDBTripData writes real values. mStrRideDataTitle must be
   * non-null here, which setTripTitle ensures; an empty title falls back to the default title
   * resource.
   */
  private void initNewTrip() {
  	UtilDBG.w("[DEV] initNewTrip !!!!!!!!!!!!!!!!!!");
    mCalendarRideStart = Calendar.getInstance();
    mCalendarRideEnd = Calendar.getInstance();
    // Clears the bucket index, the in-memory route and the per-minute sums, including those in
    // RideDataCenter, left over from any earlier trip.
    mTripValueIndex = 0;
    mListTripLatLng.clear();
    mTripData = new TripData();
    resetTripValueInMinute();
    
    final String strRideTitle = mStrRideDataTitle.equals("") ? getString(R.string.default_ride_data_title) : mStrRideDataTitle;
    mTripData.userGuid = mUser.userGuid;
    mTripData.name = strRideTitle;
    mTripData.deviceName = TripData.DEVICE_ANDROID;
    mTripData.beginDate_unix = UtilTime.getUnixTime(mCalendarRideStart);
    mTripData.endDate_unix = mTripData.beginDate_unix + 1;
    mTripData.runTime_sec = 1;
    mTripData._id = DBTrip.createNewTrip(mDatabase, mTripData);
    mLocalTripId = mTripData._id;
    
  }
  
  /**
   * Copies the current totals from RideDataCenter into mTripData, stamps the end time as now and
   * writes the row. It returns the updated-row count, which is 0 when no trip is open. It runs
   * after every saved bucket as well as at the end of a trip.
   */
  private int updateDBTripData() {
  	int i = 0;
  	if (mTripData != null) {
  		UtilDBG.v("[DEV] updateDBTripData!");
  		mCalendarRideEnd = Calendar.getInstance();
  		
      final String strRideTitle = mStrRideDataTitle.equals("") ? getString(R.string.default_ride_data_title) : mStrRideDataTitle;
      mTripData.name = strRideTitle;
      mTripData.endDate_unix = UtilTime.getUnixTime(mCalendarRideEnd);
      mTripData.runTime_sec = mRideCenter.getRideTime();
      mTripData.distance_km = mRideCenter.getTripDistance();
      mTripData.avgSpeed_kps = mRideCenter.getTripAverageSpeed();
      mTripData.maxSpeed_kps = mRideCenter.getTripMaxSpeed();
      mTripData.avgHeartRate = mRideCenter.getTripAverageHeartRate();
      mTripData.maxHeartRate = mRideCenter.getTripMaxHeartRate();
      mTripData.avgCadence = mRideCenter.getTripAverageCadence();
      mTripData.maxCadence = mRideCenter.getTripMaxCadence();
      mTripData.maxAltitude = mRideCenter.getTripMaxAltitude(); 
      mTripData.minAltitude = mRideCenter.getTripMinAltitude(); 
      // power and calories are not recorded
      mTripData.avgPower = 0;
      mTripData.maxPower = 0;
      mTripData.calories = 0;
	    i = DBTrip.updateTripData(mDatabase, mTripData);
  	}
  	return i;
  }
  
  /**
   * Only when the final update touched a row is the trip put at the front of the history, keeping
   * the list newest first, and queued for cloud creation. The trip state is reset either way.
   */
  private void saveTripDataToDB() {
  	int rows = updateDBTripData();	
  	if (rows > 0) {
	    mListTripHistory.add(0, mTripData);
  		createNewTrip2Cloud(mTripData);
  	}
  	resetTripData();
  }
  
  /**
   * Gives the trip the current user's id and inserts it; a positive row id sends it to the cloud.
   * Such trips are not added to mListTripHistory.
   */
  public void insertTripFromRawData(TripData data) {
  	data.userGuid = mUser.userGuid;
  	data._id = DBTrip.createNewTrip(mDatabase, data);
  	if (data._id > 0)
  		createNewTrip2Cloud(data);
  }    
  
  /**
   * The server id goes on the history entry of the trip that was created.
   */
  public void updateNewTripId(long localId, long remoteId) {
  	for (TripData trip : mListTripHistory)
  		if (trip._id == localId)
  			trip.remoteId = remoteId;
  }
  
  /**
   * A null position is dropped. Each point is written under the current mLocalTripId and kept in
   * memory for drawing the live route.
   */
  public void saveTripLocation(LatLng latlng) {
  	long userGuid = mUser.userGuid;
  	if (latlng != null) {
  		DBLocation.insertLocation(mDatabase, latlng, mLocalTripId, userGuid);
  		mListTripLatLng.add(latlng);
  	}
  }
  
  /**
   * Adds the current readings to the bucket on every call, so the sample from the call that closes
   * a bucket is in its mean. When RideDataCenter says a bucket is due, the index goes up first, so
   * the first bucket of a trip is stored as index 1. Seven value rows are written, with power
   * always 0, then the sums are cleared and the trip row is updated.
   */
  public void checkAndSaveTripValueInMinute() {
  	addTripValueInMinute();
  	long userGuid = mUser.userGuid;
  	if (mRideCenter.needSaveTripValue()) {
  		++mTripValueIndex;
  		// Each stored value is the mean of the bucket, an integer mean for the int readings: heart
  		// rates 130 and 131 give 130, while speeds 10 and 11 give 10.5. The count check keeps the
  		// division from dividing by zero.
  		if (mTripValueCount > 0) {
	    	DBValues.addNewTripValue(mDatabase, "DBAltitude", 
					              			mTripValueIndex, mAltitudeInMinute / mTripValueCount, 
					              			mLocalTripId, userGuid);
	    	DBValues.addNewTripValue(mDatabase, "DBCadence", 
					              			mTripValueIndex, mCadenceInMinute / mTripValueCount, 
					              			mLocalTripId, userGuid);
	    	DBValues.addNewTripValue(mDatabase, "DBDistance", 
					              			mTripValueIndex, mDistanceInMinute / mTripValueCount, 
					              			mLocalTripId, userGuid);
	    	DBValues.addNewTripValue(mDatabase, "DBGrade",
					              			mTripValueIndex, mGradeInMinute / mTripValueCount, 
					              			mLocalTripId, userGuid);
	    	DBValues.addNewTripValue(mDatabase, "DBHeartRate", 
					              			mTripValueIndex, mHeartRateInMinute / mTripValueCount, 
					              			mLocalTripId, userGuid);
	    	DBValues.addNewTripValue(mDatabase, "DBPower", 
					              			mTripValueIndex, 0, 
					              			mLocalTripId, userGuid);
	    	DBValues.addNewTripValue(mDatabase, "DBSpeed", 
					              			mTripValueIndex, mSpeedInMinute / mTripValueCount, 
					              			mLocalTripId, userGuid);
  		}
    	resetTripValueInMinute();
    	updateDBTripData();
  	}
  }
  
  /**
   * Returns the live list itself, not a copy, so callers see points added later.
   */
  public ArrayList<LatLng> getCurrentTripLatLngList() { return mListTripLatLng; }
  
  public int getCountOfTripLatLng() { return mListTripLatLng.size(); }
  
  /**
   * Both new trips and migrated raw trips are queued through checkNewTripAndSave with the CREATE
   * action.
   */
  private void createNewTrip2Cloud(TripData trip) {
  	mCloudManager.checkNewTripAndSave(mDatabase, trip, MXWCloudManager.TRIP_ACTION.CREATE);
  	
  }
  
  /**
   * Renames the row by local id, then reads it back so the cloud UPDATE gets the full stored trip,
   * not just the new name. Nothing is sent when no row matched.
   */
  private void renameTripToDB(long _id, String sNewName) {
	  long rows = DBTrip.renameTripByLocalId(mDatabase, sNewName, _id);
	  if (rows > 0) {
		  TripData trip = DBTrip.getTripByLocalId(mDatabase, _id);
		  mCloudManager.checkNewTripAndSave(mDatabase, trip, MXWCloudManager.TRIP_ACTION.UPDATE);
	  }
  }
  
  /**
   * The points and values are deleted and a cloud DELETE is sent only when a trip row was actually
   * removed.
   */
  private void deleteTripFromDB(TripData trip) {
  	int rows = DBTrip.deleteByLocalId(mDatabase, trip._id);
  	if (rows > 0) {
  		mCloudManager.checkNewTripAndSave(mDatabase, trip, MXWCloudManager.TRIP_ACTION.DELETE);
  		deleteTripPointsAndValues(trip._id);
  	}
  }
  
  /**
   * The route points and per-minute values of a trip, which are kept apart from its row.
   */
  private void deleteTripPointsAndValues(long localTripId) {
  	DBLocation.delete(mDatabase, localTripId);
  	DBValues.delete(mDatabase, "DBAltitude", localTripId);
  	DBValues.delete(mDatabase, "DBCadence", localTripId);
  	DBValues.delete(mDatabase, "DBDistance", localTripId);
  	DBValues.delete(mDatabase, "DBGrade", localTripId);
  	DBValues.delete(mDatabase, "DBHeartRate", localTripId);
  	DBValues.delete(mDatabase, "DBPower", localTripId);
  	DBValues.delete(mDatabase, "DBSpeed", localTripId);
  }
  
  /**
   * Distance and speed sum as doubles, the other readings as ints.
   */
  private void addTripValueInMinute() {
  	mAltitudeInMinute += getCurrentAltitude();
  	mCadenceInMinute += getCurrentCadence();
  	mDistanceInMinute += getSensorDistanceInKm();
  	mGradeInMinute += getCurrentGrade();
  	mHeartRateInMinute += getCurrentHeartRate();
  	mPowerInMinute += 0;
  	mSpeedInMinute += getSensorSpeedInKm();
  	++mTripValueCount;
  }
  
  /**
   * Clears every running sum and the count. The RideDataCenter reset goes with it so both sides
   * start the next bucket from zero.
   */
  public void resetTripValueInMinute() {
  	mAltitudeInMinute = 0;
  	mCadenceInMinute = 0;
  	mDistanceInMinute = 0;
  	mGradeInMinute = 0;
  	mHeartRateInMinute = 0;
  	mPowerInMinute = 0;
  	mSpeedInMinute = 0;
  	mTripValueCount = 0;
  	mRideCenter.resetTripValueInMinute();
  }
  
  /**
   * The table argument must be one of the seven value table names made in createDBTableV2, such as
   * "DBSpeed".
   */
  public List<TripValueData> getTripValueList(String table, long _id) {
  	return DBValues.getTripValueList(mDatabase, table, _id);
  }
  
  /**
   * These forwarders do nothing while ActivityMain is not registered.
   */
  public void updateHRMList() {
  	if (mActivityMain != null)
  		mActivityMain.updateHRMList();
  }
  
  public void updateCSCList() {
  	if (mActivityMain != null)
  		mActivityMain.updateCSCList();
  }
  
  public void updateBCList() {
  	if (mActivityMain != null)
  		mActivityMain.updateBCList();
  }
  
  public void updateViewHRM() {
  	if (mActivityMain != null)
  		mActivityMain.updateViewHRM();
  }
  
  public void updateViewCSC() {
  	if (mActivityMain != null)
  		mActivityMain.updateViewCSC();
  }
  
  public ArrayList<HeartRateSensorData> getHRMSensorDataList() {
  	return DBHeartRateSensor.getHRMSensorDataList(mDatabase);
  }
  
  /**
   * Sets the user id and both timestamps to the same current time before inserting. A positive row
   * id means success, which refreshes ActivityMain's device list (it must be registered) and saves
   * the sensor to the cloud. The id is returned and also stored on the sensor.
   */
  public long insertHRMSensorData(HeartRateSensorData sensor) {
  	sensor.userGuid = mUser.userGuid;
  	sensor.timeStampInserted = UtilTime.currentUnixTime();
  	sensor.timeStampModified = sensor.timeStampInserted;
  	sensor._id = DBHeartRateSensor.insertNewHRMSensor(mDatabase, sensor);
  	
  	if (sensor._id > 0) {
		mActivityMain.onDBDevicesUpdate();
		mCloudManager.saveHRMSensor(mDatabase, sensor);
	}
	return sensor._id;
  }
  /**
   * Deletes by MAC address, so every stored heart-rate sensor with that address goes; the cloud
   * delete runs only when rows were removed.
   */
  public int deleteHRMSensorData(HeartRateSensorData sensor) {
  	int rows = DBHeartRateSensor.deleteHRMSensorData(mDatabase, sensor.macAddress);

  	if (rows > 0) {
	  	mActivityMain.onDBDevicesUpdate();
	  	mCloudManager.deleteHRMSensor(sensor);
  	}
  	return rows;
  }
  /**
   * Only the modify timestamp is renewed. The cloud is updated only when a local row changed.
   */
  public int updateHRMSensorData(HeartRateSensorData sensor) {
  	sensor.userGuid = mUser.userGuid;
  	sensor.timeStampModified = UtilTime.currentUnixTime();
  	int row = DBHeartRateSensor.updateHRMSensorData(mDatabase, sensor);
  	
  	if (row > 0)
  		mCloudManager.saveHRMSensor(mDatabase, sensor);
  	return row;
  }
  
  public ArrayList<SpdCadSensorData> getCSCSensorDataList() {
  	return DBSpdCadSensor.getCSCSensorDataList(mDatabase);
  }
  
  /**
   * Same flow as insertHRMSensorData, for speed and cadence sensors.
   */
  public long insertCSCSensorData(SpdCadSensorData sensor) {
  	sensor.userGuid = mUser.userGuid;
  	sensor.timeStampInserted = UtilTime.currentUnixTime();
  	sensor.timeStampModified = sensor.timeStampInserted;
  	sensor._id = DBSpdCadSensor.insertNewCSCSensor(mDatabase, sensor);

  	if (sensor._id > 0) {
  		mActivityMain.onDBDevicesUpdate();
  		mCloudManager.saveCSCSensor(mDatabase, sensor);
  	}
  	return sensor._id;
  }
  /**
   * Deletes by MAC address; ActivityMain and the cloud hear about it only when a row was removed.
   */
  public int deleteCSCSensorData(SpdCadSensorData sensor) {
	  int rows = DBSpdCadSensor.deleteCSCSensorData(mDatabase, sensor.macAddress);
	  if (rows > 0) {
		  mActivityMain.onDBDevicesUpdate();
		  mCloudManager.deleteCSCSensor(sensor);
	  }
	  return rows;
  }
  public int updateCSCSensorData(SpdCadSensorData sensor) {
	  sensor.userGuid = mUser.userGuid;
	  sensor.timeStampModified = UtilTime.currentUnixTime();
	  int row = DBSpdCadSensor.updateCSCSensorData(mDatabase, sensor);
	  if (row > 0)
		  mCloudManager.saveCSCSensor(mDatabase, sensor);
	  return row;
  }
  
  /**
   * Looks the sensor up by MAC address.
   */
  public SpdCadSensorData getCSCSensorData(String address) {
	  return DBSpdCadSensor.getCSCSensorData(mDatabase, address);
  }
  
  public ArrayList<BikeComData> getBCDataList() {
  	return DBBikeCom.getBCDataList(mDatabase);
  }
  
  /**
   * Same insert, refresh and cloud-save flow as the other sensor kinds, for BikeComData rows.
   */
  public long insertBCData(BikeComData sensor) {
  	sensor.userGuid = mUser.userGuid;
  	sensor.timeStampInserted = UtilTime.currentUnixTime();
  	sensor.timeStampModified = sensor.timeStampInserted;
  	sensor._id = DBBikeCom.insertNewBC(mDatabase, sensor);

  	if (sensor._id > 0) {
  		mActivityMain.onDBDevicesUpdate();
  		mCloudManager.saveBCSensor(mDatabase, sensor);
  	}
  	return sensor._id;
  }
  public int deleteBCData(BikeComData sensor) {
  	int rows = DBBikeCom.deleteBCData(mDatabase, sensor.macAddress);
  	if (rows > 0) {
		  mActivityMain.onDBDevicesUpdate();
		  mCloudManager.deleteBCSensor(sensor);
	  }
	  return rows;
  }
  /**
   * Renews the user id and modify timestamp, then updates; a changed row is sent to the cloud
   * again.
   */
  public int updateBCData(BikeComData sensor) {
  	sensor.userGuid = mUser.userGuid;
	  sensor.timeStampModified = UtilTime.currentUnixTime();
	  int row = DBBikeCom.updateBCData(mDatabase, sensor);
	  if (row > 0)
		  mCloudManager.saveBCSensor(mDatabase, sensor);
	  return row;
  }
  
  public void setRideDataHistoryIsSaving(boolean is) { mbRideDataHistoryIsSaving = is; }
  
  /**
   * Null is stored as "" because initNewTrip and updateDBTripData call equals on this field.
   */
  public void setTripTitle(String title) { mStrRideDataTitle = title == null ? "" : title; }
  
  public String getTripTitle() { return mStrRideDataTitle; }
  
  public void setAddressRideStart(String address) { mStrAddressRideStart = address; }
  
  public String getAddressRideStart() { return mStrAddressRideStart; }
  
  public void setAddressRideEnd(String address) { mStrAddressRideEnd = address; }
  
  public String getAddressRideEnd() { return mStrAddressRideEnd; }
  
  public void setAddressRideCurrentLocation(String address) { mStrAddressRideCurrentLocation = address; }
  
  public String getAddressRideCurrentLocation() { return mStrAddressRideCurrentLocation; }
  
  public void setHeartRateAlertThreshold(int threshold) { miHeartRateAlertThreshold = threshold; }
  
  public int getHeartRateAlertThreshold() { return miHeartRateAlertThreshold; }
  
  public void setCadenceAlertThreshold(int threshold) { miCadenceAlertThreshold = threshold; }
  
  public int getCadenceAlertThreshold() { return miCadenceAlertThreshold; }

  public Calendar getCalendarRideStart() { return mCalendarRideStart; }
  
  public Calendar getCalendarRideEnd() { return mCalendarRideEnd; }
  
  public void setCalendarRideCurrentLocation(Calendar cal) { mCalendarRideCurrentLocation = cal; }
  
  public Calendar getCalendarRideCurrentLocation() { return mCalendarRideCurrentLocation; }
  
  /**
   * These methods pass straight through to RideDataCenter, which keeps the live readings, totals
   * and view data; App adds no logic of its own.
   */
  public void addOnRideCenterListener(RideDataCenter.OnDataUpdatedListener listener) { mRideCenter.addOnDataUpdatedListener(listener); }
  
  public void releaseOnRideCenterListener(RideDataCenter.OnDataUpdatedListener listener) { mRideCenter.releaseOnDataUpdatedListener(listener); }
  
  public void releaseRideDataCenter() { mRideCenter.releaseAll(); }
  
  public void addRideTime() { mRideCenter.addRideTime(); }

  public void resetRideTime() { mRideCenter.resetRideTime(); }
  
  public int getRideTime() { return mRideCenter.getRideTime(); }
  
  public void setSensorSpeedInKm(double km) { mRideCenter.setSensorSpeedInKm(km); }
  
  public double getSensorSpeedInKm() { return mRideCenter.getSensorSpeedInKm(); }
  
  public void setGpsSpeedInKm(double km) { mRideCenter.setGpsSpeedInKm(km); }
  
  public double getGpsSpeedInKm() { return mRideCenter.getGpsSpeedInKm(); }
  
  public void initSpeed() { mRideCenter.initSpeed(); }
  
  public void resetSpeed() {  mRideCenter.resetSpeed(); }
  
  public void updateSensorMaxSpeedInKm(RideDataCenter.MAX_SPEED_CALCULATION_SOURCE source) { mRideCenter.updateSensorMaxSpeedInKm(source); }
  
  public void updateGpsMaxSpeedInKm() { mRideCenter.updateGpsMaxSpeedInKm(); }
  
  public void updateSensorSpeedAverageInKm() { mRideCenter.updateSensorSpeedAverageInKm(); }
  
  public void updateGpsSpeedAverageInKm() { mRideCenter.updateGpsSpeedAverageInKm(); }
  
  public double getSensorSpeedAverageInKm() { return mRideCenter.getSensorSpeedAverageInKm(); }
  
  public double getGpsSpeedAverageInKm() { return mRideCenter.getGpsSpeedAverageInKm(); }
  
  public double getSensorSpeedMaxInKm() { return mRideCenter.getSensorSpeedMaxInKm(); }
  
  public double getGpsSpeedMaxInKm() { return mRideCenter.getGpsSpeedMaxInKm(); }
  
  public void resetDistance() { mRideCenter.resetDistance(); }
  
  public void addSensorDistanceInKm(double km) { mRideCenter.addSensorDistanceInKm(km); }
  
  public double getSensorDistanceInKm() { return mRideCenter.getSensorDistanceInKm(); }
  
  public void addGpsDistanceInKm(double km) { mRideCenter.addGpsDistanceInKm(km); }
  
  public double getGpsDistanceInKm() { return mRideCenter.getGpsDistanceInKm(); }
  
  public void resetMaxMinAltitude() { mRideCenter.resetMaxMinAltitude(); }
  
  public void updateAltitude(int altitude) { mRideCenter.updateAltitude(altitude); }
  
  public void setCurrentAltitude(int meter) { mRideCenter.setCurrentAltitude(meter); }
  
  public int getCurrentAltitude() { return mRideCenter.getCurrentAltitude(); }
  
  public void resetHeartRate() { mRideCenter.resetHeartRate(); }
  
  public void updateHeartRate() { mRideCenter.updateHeartRate(); }
  
  public void setCurrentHeartRate(int rate) { mRideCenter.setCurrentHeartRate(rate); }
  
  public int getCurrentHeartRate() { return mRideCenter.getCurrentHeartRate(); }
  
  public void resetCadence() { mRideCenter.resetCadence(); }
  
  public void updateCadence() { mRideCenter.updateCadence(); }
  
  public void setCurrentCadence(int cadence) { mRideCenter.setCurrentCadence(cadence); }
  
  public int getCurrentCadence() { return mRideCenter.getCurrentCadence(); }
    
  public void setAngleElevationCurrent(int angle) { mRideCenter.setAngleElevationCurrent(angle); }
    
  public void initAngleElevationStartRecord() { mRideCenter.initAngleElevationStartRecord(); }
  
  public int getCurrentGrade() { return mRideCenter.getCurrentGrade(); }
    
  public RideDataCenter.CurrentRideViewData getCurrentRideViewData() { return mRideCenter.getCurrentRideViewData(); }
  
  public void updateRideViewGrade() { mRideCenter.updateRideViewGrade(); }
  
  public void updateRideViewRunTime() { mRideCenter.updateRideViewRunTime(); }
  
  public void updateRideViewHeartRate() { mRideCenter.updateRideViewHeartRate(); }
  
  public void updateRideViewSpeedDistanceAltitude() { mRideCenter.updateRideViewSpeedDistanceAltitude(); }
  
  public void updateCscAndRelatedData(boolean isCSCReady) { mRideCenter.updateCscAndRelatedData(isCSCReady); }
  
  public void updateSpeedAndAltitudeCountOnGps(boolean isCSCReady) { mRideCenter.updateSpeedAndAltitudeCountOnGps(isCSCReady); }
  
  public void updateRideViewPowerZones() { mRideCenter.updateRideViewPowerZones(); }
  
  public void resetRideViewSpeedSignal() { mRideCenter.resetRideViewSpeedSignal(); }
  
  /**
   * Only the two alert thresholds are saved here. commit writes at once and blocks the caller
   * until done.
   */
  public void saveAppData() {
    mSharedPref.edit()
      .putInt(HEART_RATE_ALERT_THRESHOLD, miHeartRateAlertThreshold)
      .putInt(CADENCE_ALERT_THRESHOLD, miCadenceAlertThreshold)
      .commit();
  }
  
  /**
   * A ride time of 0 saves nothing and returns false, leaving the open trip row as it is.
   * Otherwise the trip is finalised, added to the history and ActivityMain, which must be
   * registered, redraws the list.
   */
  public boolean addRideDataToHistory() {
	  boolean addedToHistory = false;
	  if (mRideCenter.getRideTime() != 0) {
		  addedToHistory = true;
		  saveTripDataToDB();
		  mActivityMain.updateRideDataHistory();
	  }
	  return addedToHistory;
  }
  
  /**
   * The flag is raised before the rename and lowered after it, so readers and exit paths that poll
   * it wait until the cloud update call has returned.
   */
  public void saveRideDataHistoryAfterRename(final long iRideDataIdToRename, final String sNewName) {
    new Thread(new Runnable() {
      public void run() {
        mbRideDataHistoryIsSaving = true;
        renameTripToDB(iRideDataIdToRename, sNewName);
        mbRideDataHistoryIsSaving = false;
      }
    }).start();
  }
  
  /**
   * The entry leaves the in-memory list on the caller's thread at once, so the view can shrink
   * before the database delete finishes on the worker thread. The index must be valid for the
   * current list.
   */
  public void saveRideDataHistoryAfterDeleteItems(final int indexOfTrip) {
	    final TripData trip = mListTripHistory.get(indexOfTrip);
	    mListTripHistory.remove(indexOfTrip);
	  
	  
    new Thread(new Runnable() {
      public void run() {
        mbRideDataHistoryIsSaving = true;
        
        // The worker asks the main-thread handler to show the progress dialog, because dialogs
        // must be shown on the main thread.
        Message msg = Message.obtain(mHandler, SHOW_PROGRESS_DIALOG_FOR_DELETING_RIDE_DATA);
        msg.sendToTarget();
        
        deleteTripFromDB(trip);
        
        mbRideDataHistoryIsSaving = false;
      }
    }).start();
  }
  
  /**
   * Message codes handled by mHandler; RESET_RIDE_DATA is sent when the add-one-item wait
   * finishes.
   */
  private static final int SHOW_PROGRESS_DIALOG_FOR_SAVING_RIDE_DATA = 1;
  private static final int SHOW_PROGRESS_DIALOG_FOR_DELETING_RIDE_DATA = 2;
  private static final int RESET_RIDE_DATA = 3;
  private static final int SHOW_FRAGMENT_RIDE_DATA_DETAIL = 4;
  
  /**
   * Built with the no-argument Handler constructor, so it uses the looper of the thread that
   * creates App, which is the main thread. Workers and timer tasks post here to touch views and
   * dialogs.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case SHOW_PROGRESS_DIALOG_FOR_SAVING_RIDE_DATA:
        	// Passing false only shows the wait dialog while a save runs; nothing is reset when it
        	// ends.
        	checkIfSavingRideDataHistoryAfterAddOneItem(false);
          break;
        case SHOW_PROGRESS_DIALOG_FOR_DELETING_RIDE_DATA:
        	checkIfSavingRideDataHistoryAfterDeleteItems(false, -1);
        	break;
        case RESET_RIDE_DATA:
        	mActivityMain.resetRideData();
		  	break;
        case SHOW_FRAGMENT_RIDE_DATA_DETAIL:
          // Exceptions from the fragment or activity are printed and ignored so a bad state cannot
          // crash the handler.
          try {
	    mFragmentHistory.hideProgressReadRideRoute();
	    mActivityMain.showFragmentHistoryTab(miIndexRideDataToShow,  mListLatLngRideRouteToShow);
          } catch (Exception e) {
            e.printStackTrace();
          }
        default:
          break;  
      }
    }
  };
  
  /**
   * Creates ride_group on first use and fills it with sample groups through addRideGroupForDebug,
   * which also loads the list. Otherwise it loads every group not marked deleted, ordered by
   * serial, and then records the highest serial.
   */
  public void readRideGroup() {
  	
  	mListRideGroup = new ArrayList<RideGroup>();
  	
    if (!tableExists(mDatabase, DB_TABLE_RIDE_GROUP)) {
      mDatabase.execSQL("create table " + DB_TABLE_RIDE_GROUP + 
    		  													" (" + 
    		  													DB_TABLE_RIDE_GROUP_COLUMN_GROUP_SN + " integer primary key not null, " +
    		  													DB_TABLE_RIDE_GROUP_COLUMN_GROUP_NAME + " text not null, " +
    		  													DB_TABLE_RIDE_GROUP_COLUMN_TIME_INSERTED + " integer, " +
    		  													DB_TABLE_RIDE_GROUP_COLUMN_TIME_MODIFIED + " integer, " +
    		  													DB_TABLE_RIDE_GROUP_COLUMN_IS_SYNCED + " integer default 0, " +
    		  													DB_TABLE_RIDE_GROUP_COLUMN_IS_DELETED + " integer default 0, " +
    		  													DB_TABLE_RIDE_GROUP_COLUMN_IS_SELECTED + " integer default 0" +
    		  													")");
      miLastRideGroupSerialNum = -1;
      // fill the new table with sample groups
      addRideGroupForDebug();
    }
    else {
	      Cursor c = mDatabase.rawQuery("select * from " + DB_TABLE_RIDE_GROUP + " where " +
		          									DB_TABLE_RIDE_GROUP_COLUMN_IS_DELETED + " = " + 0 + " order by " + 
		          									DB_TABLE_RIDE_GROUP_COLUMN_GROUP_SN + " asc"
		          									, null);
	      while(c.moveToNext()) {
	    	  RideGroup rideGroup = new RideGroup();
	    	  
	    	  rideGroup.miSerialNum = c.getInt(0);
	    	  rideGroup.msName = c.getString(1);
	    	  // Any non-zero value in column 6, is_selected, counts as selected.
	    	  if (c.getInt(6)==0)
	    		  rideGroup.mbIsSelected = false;
	    	  else
	    		  rideGroup.mbIsSelected = true;
	    	  
	    	  mListRideGroup.add(rideGroup);
	      }
	      c.close();
	      // The maximum covers rows marked deleted too, so new serials never reuse one. The else
	      // branch sets -1 only when the query returns no row.
	      c = mDatabase.rawQuery("select max(" + DB_TABLE_RIDE_GROUP_COLUMN_GROUP_SN + ") from " + DB_TABLE_RIDE_GROUP, null);
	      if (c.moveToNext())
	    	  miLastRideGroupSerialNum = c.getInt(0);
	      else
	    	  miLastRideGroupSerialNum = -1;
	      c.close();
    }	  
  	
  }
  
  /**
   * The results come back through one-element arrays because Java has no out parameters. For 3725
   * seconds: hour 3725/3600 = 1, minute (3725 - 3600)/60 = 2, second 3725 % 60 = 5.
   */
  public void separateTimeInSecondToHourMinuteSecond(int iTimeInSecond,
                                                     int[] iHour,
                                                     int[] iMinute,
                                                     int[] iSecond) {
    iHour[0] = iTimeInSecond / 3600;
    iMinute[0] = (iTimeInSecond -  iHour[0] * 3600) / 60;    
    iSecond[0]= iTimeInSecond % 60;
  }
  
  /**
   * Both references are kept until replaced. Handler cases and history methods use them without
   * null checks.
   */
  public void setActivityMainAndFragmentHistory(ActivityMain activity, FragmentHistory fragmentHistory) {
  	mActivityMain = activity;
    mFragmentHistory = fragmentHistory;
  }
  

//xxxxx DB xxxxx
  private void createDBTableV2(SQLiteDatabase db) {
  	// The shape of the version 2 schema: one table per data kind, plus seven value tables whose
  	// names must match those used by addNewTripValue and delete elsewhere in this class.
  	DBMember.createTable(db);
  	DBBikeCom.createTable(db);
  	DBHeartRateSensor.createTable(db);
  	DBPowerSensor.createTable(db);
  	DBSpdCadSensor.createTable(db);
  	DBTrip.createTable(db);
  	DBLocation.createTable(db);
  	DBValues.createTable(db, "DBAltitude");
  	DBValues.createTable(db, "DBCadence");
  	DBValues.createTable(db, "DBDistance");
  	DBValues.createTable(db, "DBGrade");
  	DBValues.createTable(db, "DBHeartRate");
  	DBValues.createTable(db, "DBPower");
  	DBValues.createTable(db, "DBSpeed");
  }
  
  // sqlite Database OnCreate/onUpgrade
  public class HistoryRideRouteDbOpenHelper extends SQLiteOpenHelper {
  
    /**
     * An inner, non-static class, so its callbacks can reach App's helper methods and fields,
     * including mActivityStart and mSharedPref.
     */
    public HistoryRideRouteDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, version);
    }
    
    /**
     * On a fresh install only the version 2 tables are created; there is no old data to move.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	createDBTableV2(db);
    }
    
	/**
	 * Shows a wait dialog on ActivityStart if one is registered, creates the version 2 tables and
	 * then migrates. Everything runs inside getWritableDatabase, so initDatabase blocks until the
	 * migration ends.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		UtilDBG.d("[DEV] DB > onUpgrade - oldVersion:" + oldVersion + ", newVersion:" + newVersion);
		
		ProgressDialog dialog = null;
		if (mActivityStart != null) {
			String content = getResources().getString(R.string.progress_upgrade_database_waiting);
			dialog = ProgressDialog.show(mActivityStart, null, content);
		}
		
		checkOldVersion(db, oldVersion);
		checkNewVersion(db, newVersion);
		
		if (dialog != null)
			dialog.dismiss();
		
	}
  }
  
  /**
   * Any stored version of 1 or more gets the new tables. An SQLiteException while creating them is
   * logged and swallowed so the migration step still runs.
   */
  private void checkOldVersion(SQLiteDatabase db, int oldVersion) {
  	if (1 <= oldVersion) {
  		try {
  			createDBTableV2(db);
  		} catch (SQLiteException ex) { UtilDBG.e("DB > onUpgrade - Excetion:" + ex.toString()); }
  	}
  }
  
  /**
   * The migration is chosen by the target version only; just 2 has steps, and other versions
   * change nothing here.
   */
  private void checkNewVersion(SQLiteDatabase db, int newVersion) {
  	switch(newVersion) {
  	case 2:
  		backupDBMember(db);
  		backupTripData(db);
  		break;
  	}
  }
  
  /**
   * Rebuilds the profile from the old preference keys, using empty strings and zeros when a key is
   * missing, and saves it as the member row. It also sets mUser, which initPrimaryUser then keeps.
   */
  private void backupDBMember(SQLiteDatabase db) {
  	mUser = PrimaryUser.getInstance();
  	mUser.firstName = mSharedPref.getString(USER_FIRST_NAME, "");
    mUser.lastName = mSharedPref.getString(USER_LAST_NAME, "");
    mUser.email = mSharedPref.getString(USER_EMAIL, "");
    mUser.heightInCM = mSharedPref.getFloat(USER_HEIGHT_IN_CM, 0);
    mUser.weightInKG = mSharedPref.getFloat(USER_WEIGHT_IN_KG, 0);
    mUser.unit = mSharedPref.getString(DISTANCE_UNIT, DISTANCE_UNIT_KM);
    // isMetric is METRIC only when the stored unit equals "km", which is also the default when no
    // unit was saved.
    mUser.isMetric = mUser.unit.equals(DISTANCE_UNIT_KM) ? MemberData.METRIC : MemberData.IMPERIAL;
    
    DBMember.saveUserData(db, mUser);
  }
  
  /**
   * Copies every version 1 ride not marked deleted, in ride id order, into the new trip table,
   * reading the old columns by position (0, 1 and 6 to 29). After the loop the old ride table is
   * dropped.
   */
  private void backupTripData(SQLiteDatabase db) {
  	Cursor crTrip = db.query(DB_TABLE_RIDE_DATA, null, DB_TABLE_RIDE_DATA_COLUMN_IS_DELETED + "=0", null, null, null, DB_TABLE_RIDE_DATA_COLUMN_ROUTE_ID + " ASC");
		while (crTrip.moveToNext()) {
			RideData rideData = new RideData();
			rideData.miId = crTrip.getInt(0);
			rideData.msTitle = crTrip.getString(1);

			rideData.msHrDeviceName = crTrip.getString(6);
			rideData.msHrDeviceMacAddress = crTrip.getString(7);
			rideData.msCscDeviceName = crTrip.getString(8);
			rideData.msCscDeviceMacAddress = crTrip.getString(9);

			rideData.miStartYear = crTrip.getInt(10);
			rideData.miStartMonth = crTrip.getInt(11);
			rideData.miStartDay = crTrip.getInt(12);
			rideData.miStartHour = crTrip.getInt(13);
			rideData.miStartMinute = crTrip.getInt(14);
			rideData.miEndYear = crTrip.getInt(15);
			rideData.miEndMonth = crTrip.getInt(16);
			rideData.miEndDay = crTrip.getInt(17);
			rideData.miEndHour = crTrip.getInt(18);
			rideData.miEndMinute = crTrip.getInt(19);
			int[] hour = new int[1];
			int[] minute = new int[1];
			int[] second = new int[1];
			// The old table stored the duration as seconds at position 20; it is split into hours,
			// minutes and seconds for RideData.
			separateTimeInSecondToHourMinuteSecond(crTrip.getInt(20), hour, minute, second);
			rideData.miRideTimeHour = hour[0];
			rideData.miRideTimeMinute = minute[0];
			rideData.miRideTimeSecond = second[0];

			rideData.mdSpeedAverageInKm = crTrip.getDouble(21);
			rideData.mdSpeedMaxInKm = crTrip.getDouble(22);
			rideData.mdDistanceInKm = crTrip.getDouble(23);
			rideData.miHeartRateAverage = crTrip.getInt(24);
			rideData.miHeartRateMax = crTrip.getInt(25);
			rideData.miCadenceAverage = crTrip.getInt(26);
			rideData.miCadenceMax = crTrip.getInt(27);
			rideData.miAltitudeMax = crTrip.getInt(28);
			rideData.miAltitudeMin = crTrip.getInt(29);
			
			// Only a ride that got a new positive trip id has its route copied; otherwise its
			// route table is left in place.
			long _id = DBTrip.backupOldTripData(db, rideData);
			if (_id > 0) {
				String table = DB_TABLE_RIDE_ROUTE + rideData.miId;
				// Route rows are read in serial order. Positions 1 and 2 become a LatLng, and
				// positions 3 to 8 go into six value tables. Migrated rows carry user id -1 and
				// indexes starting at 0, while live recording starts at 1.
				Cursor crValues = db.query(table, null, null, null, null, null, DB_TABLE_RIDE_ROUTE_COLUMN_SN + " ASC");
				
				UtilDBG.d("[DEV] DB > onUpgrade - crValues size:" + crValues.getCount());
				int index = 0;
				while (crValues.moveToNext()) {
					LatLng latLng = new LatLng(crValues.getDouble(1), crValues.getDouble(2));
					DBLocation.insertLocation(db, latLng, _id, -1);
					DBValues.addNewTripValue(db, "DBAltitude", index, crValues.getDouble(3), _id, -1);
					DBValues.addNewTripValue(db, "DBCadence", index, crValues.getDouble(4), _id, -1);
					DBValues.addNewTripValue(db, "DBDistance", index, crValues.getDouble(5), _id, -1);
					DBValues.addNewTripValue(db, "DBGrade", index, crValues.getDouble(6), _id, -1);
					DBValues.addNewTripValue(db, "DBHeartRate", index, crValues.getDouble(7), _id, -1);
					DBValues.addNewTripValue(db, "DBSpeed", index, crValues.getDouble(8), _id, -1);
					
					++index;
				}
				// The route table is dropped right after its rows are copied, inside the same
				// upgrade.
				if (crValues != null) {
					crValues.close();
					db.execSQL("drop table " + table);
				}
			}
		}
		if (crTrip != null) {
			crTrip.close();
			db.execSQL("drop table " + DB_TABLE_RIDE_DATA);
		}
  }
  
  /**
   * Looks the name up in sqlite_master. A closed database gives false without running a query, and
   * the cursor is closed on both branches.
   */
  public boolean tableExists(SQLiteDatabase db, String tableName)
  {
      boolean blnTableExists = false;
      if (db.isOpen() == true)
      {       
          Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
          if(cursor != null)
          {
              if(cursor.getCount() > 0)
              {
                  blnTableExists = true;
                  cursor.close();
              }
              else {
              	cursor.close();
              }
          }           
      }
      return blnTableExists;
  }
  
  /**
   * Reads at most one row just to get the column list. getColumnIndex works from the result's
   * column names, so the check also holds for an empty table.
   */
  public boolean columnExistsInTable(SQLiteDatabase db, String columnName, String tableName)
  {  
      boolean blnColumnExists = false;
      if (db.isOpen() == true)
      {
          Cursor cursor = db.rawQuery("select * from '" + tableName + "' limit 0, 1", null);
          if(cursor != null)
          {
              if (cursor.getColumnIndex(columnName) >= 0)
              {
                  blnColumnExists = true;
                  cursor.close();
              }
              else {
            	  cursor.close();
              }
          }           
      }
      return blnColumnExists;
  }
//xxxxx DB xxxxx
 
  private void showProgressDlgUpdatingRideData() {
    // A new non-cancellable spinner dialog is built on ActivityMain each time and stored, so the
    // timer task that follows can dismiss it.
    mProgressDlgSavingRideDataHistory = new ProgressDialog(mActivityMain);
    mProgressDlgSavingRideDataHistory.setTitle(R.string.please_wait);
    mProgressDlgSavingRideDataHistory.setMessage(getString(R.string.updating_ride_data));
    mProgressDlgSavingRideDataHistory.setIcon(android.R.drawable.ic_dialog_info);
    mProgressDlgSavingRideDataHistory.setCancelable(false);
    mProgressDlgSavingRideDataHistory.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    mProgressDlgSavingRideDataHistory.show();
  }
  
  /**
   * Returns false at once when nothing is being saved. Otherwise it shows the wait dialog and
   * polls until the save ends, then finishes ActivityMain; the caller should not finish the
   * activity itself when true comes back.
   */
  public boolean checkIfSavingRideDataHistoryForExitApp() {
    boolean bIsSavingRideDataHistory = false;
    
    if (mbRideDataHistoryIsSaving == false) {
      // do nothing
    }
    else
    {
      bIsSavingRideDataHistory = true;
      showProgressDlgUpdatingRideData();
      startTimerCheckRideDataHistoryIsSavedForExitApp();
    }
    
    return bIsSavingRideDataHistory;
  }
  
  /**
   * The timer checks at once and then every 1000 ms on its own thread. When the flag drops it
   * cancels the task and the timer, dismisses the dialog and finishes ActivityMain.
   */
  public void startTimerCheckRideDataHistoryIsSavedForExitApp() {
  	UtilDBG.d("ActivityMain > start TimerCheckRideDataHistoryIsSavedForExitApp().");
  	final Timer timerCheckRideDataHistoryIsSaved = new Timer();
    TimerTask timerTaskCheckRideDataHistoryIsSaved = new TimerTask() {
      public void run() {
        if (mbRideDataHistoryIsSaving == false) {
        	UtilDBG.d("ActivityMain > stop TimerCheckRideDataHistoryIsSavedForExitApp().");
          this.cancel();
          timerCheckRideDataHistoryIsSaved.cancel();
          timerCheckRideDataHistoryIsSaved.purge();
          
          mProgressDlgSavingRideDataHistory.dismiss();
          
          mActivityMain.finish();
        }
      }
    };
    timerCheckRideDataHistoryIsSaved.schedule(timerTaskCheckRideDataHistoryIsSaved, 0, 1000);    
  }
  
  /**
   * When a save is running, the rename is deferred to the timer below instead of starting now; the
   * return value tells the caller which case happened.
   */
  public boolean checkIfSavingRideDataHistoryAfterRename(final long iRideDataIdToRename, final String sNewName) {
    boolean bIsSavingRideHistory = false;
    
    if (mbRideDataHistoryIsSaving == false) {
      // do nothing
    }
    else
    {
      bIsSavingRideHistory = true;
      showProgressDlgUpdatingRideData();
      startTimerCheckRideDataHistoryIsSavedAfterRename(iRideDataIdToRename, sNewName);
    }
    
    return bIsSavingRideHistory;
  }
  
  /**
   * When the save ends, the waiting rename starts on its own worker thread through
   * saveRideDataHistoryAfterRename.
   */
  public void startTimerCheckRideDataHistoryIsSavedAfterRename(final long iRideDataIdToRename, final String sNewName) {
  	UtilDBG.d("ActivityMain > start TimerCheckRideDataHistoryIsSavedAfterRename().");
  	final Timer timerCheckRideDataHistoryIsSaved = new Timer();
    TimerTask timerTaskCheckRideDataHistoryIsSaved = new TimerTask() {
      public void run() {
        if (mbRideDataHistoryIsSaving == false) {
        	UtilDBG.d("ActivityMain > stop TimerCheckRideDataHistoryIsSavedAfterRename().");
          this.cancel();
          timerCheckRideDataHistoryIsSaved.cancel();
          timerCheckRideDataHistoryIsSaved.purge();
          
          mProgressDlgSavingRideDataHistory.dismiss();
          
          saveRideDataHistoryAfterRename(iRideDataIdToRename, sNewName);
        }
      }
    };
    timerCheckRideDataHistoryIsSaved.schedule(timerTaskCheckRideDataHistoryIsSaved, 0, 1000);
  }
  
  /**
   * Returns true when a save is in progress and a wait dialog plus poll timer were started. With
   * bCallSaveRideDataWhenComplete true, the delete at indexOfTrip runs once the wait ends.
   */
  public boolean checkIfSavingRideDataHistoryAfterDeleteItems(boolean bCallSaveRideDataWhenComplete, final int indexOfTrip) {
    boolean bIsSavingRideHistory = false;
    
    if (mbRideDataHistoryIsSaving == false) {
      // do nothing
    } else {
      bIsSavingRideHistory = true;
      showProgressDlgUpdatingRideData();
      startTimerCheckRideDataHistoryIsSavedAfterDeleteItems(bCallSaveRideDataWhenComplete, indexOfTrip);
     
    }
    
    return bIsSavingRideHistory;
  }
  
  /**
   * Polls every 1000 ms. When the flag clears, the dialog is dismissed, and if asked, the delete
   * is posted to mHandler.
   */
  public void startTimerCheckRideDataHistoryIsSavedAfterDeleteItems(final boolean bCallSaveRideDataWhenComplete, final int indexOfTrip) {
  	UtilDBG.d("ActivityMain > start TimerCheckRideDataHistoryIsSavedAfterDeleteOneItem().");
  	final Timer timerCheckRideDataHistoryIsSaved = new Timer();
    TimerTask timerTaskCheckRideDataHistoryIsSaved = new TimerTask() {
      public void run() {
        if (mbRideDataHistoryIsSaving == false) {
        	UtilDBG.d("ActivityMain > stop TimerCheckRideDataHistoryIsSavedAfterDeleteOneItem().");
          this.cancel();
          timerCheckRideDataHistoryIsSaved.cancel();
          timerCheckRideDataHistoryIsSaved.purge();

          mProgressDlgSavingRideDataHistory.dismiss();
          
          // The delete and its progress check run on the main thread, which owns the trip list
          // and the progress dialog.
          if (bCallSaveRideDataWhenComplete == true) {
            mHandler.post(new Runnable() {
              public void run() {
                saveRideDataHistoryAfterDeleteItems(indexOfTrip);
                // Called with false right after the delete thread starts, so a dialog appears if
                // that thread has already raised the flag; false stops the chain from deleting
                // again.
                checkIfSavingRideDataHistoryAfterDeleteItems(false, indexOfTrip);
              }
            });
          }
        }
      }
    };
    timerCheckRideDataHistoryIsSaved.schedule(timerTaskCheckRideDataHistoryIsSaved, 0, 1000);
  }
  
  /**
   * Same wait pattern for adding a trip. With true, RESET_RIDE_DATA is sent to mHandler when the
   * wait ends, and ActivityMain resets its ride data.
   */
  public boolean checkIfSavingRideDataHistoryAfterAddOneItem(boolean bCallSaveRideDataWhenComplete) {
    boolean bIsSavingRideHistory = false;
    
    if (mbRideDataHistoryIsSaving == false) {
      // do nothing
    }
    else
    {
      bIsSavingRideHistory = true;
      showProgressDlgUpdatingRideData();
      startTimerCheckRideDataHistoryIsSavedAfterAddOneItem(bCallSaveRideDataWhenComplete);
    }
    
    return bIsSavingRideHistory;
  }
  
  public void startTimerCheckRideDataHistoryIsSavedAfterAddOneItem(final boolean bCallSaveRideDataWhenComplete) {
  	UtilDBG.d("ActivityMain > start TimerCheckRideDataHistoryIsSavedAfterAddOneItem().");
  	final Timer timerCheckRideDataHistoryIsSaved = new Timer();
    TimerTask timerTaskCheckRideDataHistoryIsSaved = new TimerTask() {
      public void run() {
        if (mbRideDataHistoryIsSaving == false) {

        	UtilDBG.d("ActivityMain > stop TimerCheckRideDataHistoryIsSavedAfterAddOneItem().");
          this.cancel();
          timerCheckRideDataHistoryIsSaved.cancel();
          timerCheckRideDataHistoryIsSaved.purge();

          mProgressDlgSavingRideDataHistory.dismiss();
          
          if (bCallSaveRideDataWhenComplete == true) {
            Message msg = Message.obtain(mHandler, RESET_RIDE_DATA);
            msg.sendToTarget();
          }
        }
      }
    };
    timerCheckRideDataHistoryIsSaved.schedule(timerTaskCheckRideDataHistoryIsSaved, 0, 1000);
  }
  
  
  /**
   * Hours 1 to 11 are printed unchanged with AM, and hour 0 shows as 12 AM. Hour 12 stays 12 PM,
   * and 13 to 23 lose 12, so 14:05 gives "2:05 PM". A negative second leaves the seconds out.
   */
  public String convert24HourTo12HourFormatWithAmPm(int iHour, int iMinute, int iSecond) {
    String sTime12HourFormatWithAmPm = "";
    // The "00" pattern pads minutes and seconds to two digits, so minute 5 prints as "05".
    DecimalFormat dfTwoIntDigits = new DecimalFormat("00");
    
    if (iHour < 12)
    {
      sTime12HourFormatWithAmPm = (iHour == 0 ? 12 : iHour) + ":" + dfTwoIntDigits.format(iMinute);
      
      if (iSecond >= 0) {
        sTime12HourFormatWithAmPm += ":" + dfTwoIntDigits.format(iSecond);
      }
      
      sTime12HourFormatWithAmPm += " " + getString(R.string.time_am);
    }
    else
    {
      int iHourPm = iHour;
      if (iHourPm > 12) {
        iHourPm -= 12;
      }
      sTime12HourFormatWithAmPm = iHourPm + ":" + dfTwoIntDigits.format(iMinute);
      
      if (iSecond >= 0) {
        sTime12HourFormatWithAmPm += ":" + dfTwoIntDigits.format(iSecond);
      }
      
      sTime12HourFormatWithAmPm += " " + getString(R.string.time_pm);
    }
    
    return sTime12HourFormatWithAmPm;
  }
  
  /**
   * The progress indicator shows at once. The route is read now if no save is running, or after
   * the polling timer sees the flag drop.
   */
  public void readRideRouteAndShowRideData(int iIndexRideData) {
    mFragmentHistory.showProgressReadRideRoute();
    
    if (mbRideDataHistoryIsSaving == false) {
      readRideRouteAndShowFragmentRideDataDetail(iIndexRideData);
    }
    else
    {
      startTimerCheckRideDataHistoryIsSavedForReadRideRoute(iIndexRideData);
    }
  }
  
  /**
   * Loads the chosen trip's route on a worker thread, stores it with the index, and lets the
   * handler show the detail view on the main thread. The index is read from mListTripHistory only
   * when the thread runs.
   */
  private void readRideRouteAndShowFragmentRideDataDetail(final int iIndexRideData) {
    new Thread(new Runnable() {
      public void run() {
    	  mListLatLngRideRouteToShow = DBLocation.getLatLngList(mDatabase, mListTripHistory.get(iIndexRideData)._id);

        miIndexRideDataToShow = iIndexRideData;
        Message msg = Message.obtain(mHandler, SHOW_FRAGMENT_RIDE_DATA_DETAIL);
        msg.sendToTarget();
      }
    }).start();
  }
  
  /**
   * Reads the member table of the group at that list index; a group whose table does not exist
   * gives an empty list. For serial 1 the table is ride_group_member1, and names come from column
   * 1 in member serial order.
   */
  public ArrayList<String> getRideGroupMember(int iIndexRideGroup) {
    ArrayList<String> listGroupMember = new ArrayList<String>();
    
    String sGroupMemberTableName = DB_TABLE_RIDE_GROUP_MEMBER + mListRideGroup.get(iIndexRideGroup).miSerialNum;
    
    if (!tableExists(mDatabase, sGroupMemberTableName)) {
      //do nothing
    }
    else {
        Cursor c = mDatabase.rawQuery("select * from " + sGroupMemberTableName + " order by " + 
				DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_SN, null);
        
        while(c.moveToNext())
        {
        	String sMemberName = c.getString(1);
        	listGroupMember.add(sMemberName);
        }        
        c.close();
    }
    
    return listGroupMember;
  }
  
  /**
   * Does nothing when the group is already selected. Otherwise the in-memory flags are cleared and
   * one is set, then two updates clear is_selected on every selected row and set it on the chosen
   * serial, stamping time_modified in milliseconds.
   */
  public void setSelectedRideGroup(int iIndexRideGroup) {
	  if (mListRideGroup.get(iIndexRideGroup).mbIsSelected == false){
		  for (int i=0; i<mListRideGroup.size(); i++) {
			  mListRideGroup.get(i).mbIsSelected = false;
		  }
		  mListRideGroup.get(iIndexRideGroup).mbIsSelected = true;
		  
		  mDatabase.execSQL("update " + DB_TABLE_RIDE_GROUP + " set " + 
				  		DB_TABLE_RIDE_GROUP_COLUMN_IS_SELECTED + " = 0, " + 
				  		DB_TABLE_RIDE_GROUP_COLUMN_TIME_MODIFIED + " = " + System.currentTimeMillis() + 
				  		" where " + DB_TABLE_RIDE_GROUP_COLUMN_IS_SELECTED + " != 0");
		  
		  mDatabase.execSQL("update " + DB_TABLE_RIDE_GROUP + " set " + 
			  		DB_TABLE_RIDE_GROUP_COLUMN_IS_SELECTED + " = 1, " + 
			  		DB_TABLE_RIDE_GROUP_COLUMN_TIME_MODIFIED + " = " + System.currentTimeMillis() + 
			  		" where " + DB_TABLE_RIDE_GROUP_COLUMN_GROUP_SN + " = " + mListRideGroup.get(iIndexRideGroup).miSerialNum);		  
	  }
  }
  
  /**
   * Polls every 1000 ms and starts the route read once no save is running; the progress indicator
   * shown earlier stays up until the handler hides it.
   */
  private void startTimerCheckRideDataHistoryIsSavedForReadRideRoute(final int iIndex) {
	  final Timer timerCheckRideDataHistoryIsSaved = new Timer();
	    TimerTask timerTaskCheckRideDataHistoryIsSaved = new TimerTask() {
	      public void run() {
	        if (mbRideDataHistoryIsSaving == false) {
	          this.cancel();
	          timerCheckRideDataHistoryIsSaved.cancel();
	          timerCheckRideDataHistoryIsSaved.purge();
	          
	          readRideRouteAndShowFragmentRideDataDetail(iIndex);
	        }
	      }
	    };
	    timerCheckRideDataHistoryIsSaved.schedule(timerTaskCheckRideDataHistoryIsSaved, 0, 1000);
  }
  
  
  /**
   * Called only when ride_group has just been created, with the serial at -1, so the two groups
   * get serials 0 and 1. Each group's member table is dropped first if it exists, then rebuilt
   * with its members. The method then loads mListRideGroup and the highest serial in the same way
   * as readRideGroup.
   */
  private void addRideGroupForDebug() {
	  miLastRideGroupSerialNum++;
	  ContentValues newRow = new ContentValues();    		    	  
		newRow.put(DB_TABLE_RIDE_GROUP_COLUMN_GROUP_SN, miLastRideGroupSerialNum);
		newRow.put(DB_TABLE_RIDE_GROUP_COLUMN_GROUP_NAME, "My Family");
		newRow.put(DB_TABLE_RIDE_GROUP_COLUMN_TIME_INSERTED, System.currentTimeMillis());
		mDatabase.insert(DB_TABLE_RIDE_GROUP, null, newRow);

		String sGroupMemberTableName = DB_TABLE_RIDE_GROUP_MEMBER + miLastRideGroupSerialNum;
		
		  if (tableExists(mDatabase, sGroupMemberTableName)) {
			  mDatabase.execSQL("drop table " + sGroupMemberTableName);
		  }
		  
	      mDatabase.execSQL("create table " + sGroupMemberTableName + 
					" (" + 
					DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_SN + " integer primary key not null, " +
					DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_NAME + " text not null)");
	      
			ContentValues newRow0 = new ContentValues();
			newRow0.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_SN, 0);
			newRow0.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_NAME, "rider00");
			mDatabase.insert(sGroupMemberTableName, null, newRow0);
			
			ContentValues newRow1 = new ContentValues();
			newRow1.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_SN, 1);
			newRow1.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_NAME, "rider01");
			mDatabase.insert(sGroupMemberTableName, null, newRow1);
			
			ContentValues newRow2 = new ContentValues();
			newRow2.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_SN, 2);
			newRow2.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_NAME, "rider02");		
			mDatabase.insert(sGroupMemberTableName, null, newRow2);
			
			
			miLastRideGroupSerialNum++;
			ContentValues newRowNew = new ContentValues();    		    	  
			newRowNew.put(DB_TABLE_RIDE_GROUP_COLUMN_GROUP_SN, miLastRideGroupSerialNum);
			newRowNew.put(DB_TABLE_RIDE_GROUP_COLUMN_GROUP_NAME, "My Friends");
			newRowNew.put(DB_TABLE_RIDE_GROUP_COLUMN_TIME_INSERTED, System.currentTimeMillis());
			mDatabase.insert(DB_TABLE_RIDE_GROUP, null, newRowNew);
			
			sGroupMemberTableName = DB_TABLE_RIDE_GROUP_MEMBER + miLastRideGroupSerialNum;
			
		  if (tableExists(mDatabase, sGroupMemberTableName)) {
			  mDatabase.execSQL("drop table " + sGroupMemberTableName);
		  }
		  
	      mDatabase.execSQL("create table " + sGroupMemberTableName + 
					" (" + 
					DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_SN + " integer primary key not null, " +
					DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_NAME + " text not null)");
	      
			ContentValues newRow3 = new ContentValues();
			newRow3.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_SN, 0);
			newRow3.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_NAME, "rider03");
			mDatabase.insert(sGroupMemberTableName, null, newRow3);
			
			ContentValues newRow4 = new ContentValues();
			newRow4.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_SN, 1);
			newRow4.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_NAME, "rider04");
			mDatabase.insert(sGroupMemberTableName, null, newRow4);
			
			ContentValues newRow5 = new ContentValues();
			newRow5.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_SN, 2);
			newRow5.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_NAME, "rider05");		
			mDatabase.insert(sGroupMemberTableName, null, newRow5);
			
			ContentValues newRow6 = new ContentValues();
			newRow6.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_SN, 3);
			newRow6.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_NAME, "rider06");		
			mDatabase.insert(sGroupMemberTableName, null, newRow6);
			
			ContentValues newRow7 = new ContentValues();
			newRow7.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_SN, 4);
			newRow7.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_NAME, "rider07");		
			mDatabase.insert(sGroupMemberTableName, null, newRow7);
			
			ContentValues newRow8 = new ContentValues();
			newRow8.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_SN, 5);
			newRow8.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_NAME, "rider08");		
			mDatabase.insert(sGroupMemberTableName, null, newRow8);
			
			ContentValues newRow9 = new ContentValues();
			newRow9.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_SN, 6);
			newRow9.put(DB_TABLE_RIDE_GROUP_MEMBER_COLUMN_MEMBER_NAME, "rider09");		
			mDatabase.insert(sGroupMemberTableName, null, newRow9);
		      

	      
	      Cursor c = mDatabase.rawQuery("select * from " + DB_TABLE_RIDE_GROUP + " where " +
	          									DB_TABLE_RIDE_GROUP_COLUMN_IS_DELETED + " = " + 0 + " order by " + 
	          									DB_TABLE_RIDE_GROUP_COLUMN_GROUP_SN + " asc"
	          									, null);
	      
	      while(c.moveToNext())
	      {
	    	  RideGroup rideGroup = new RideGroup();
	    	  
	    	  rideGroup.miSerialNum = c.getInt(0);
	    	  rideGroup.msName = c.getString(1);
	    	  if (c.getInt(6)==0)
	    		  rideGroup.mbIsSelected = false;
	    	  else
	    		  rideGroup.mbIsSelected = true;
	    	  
	    	  mListRideGroup.add(rideGroup);
	      }
	      c.close();
	      c = mDatabase.rawQuery("select max(" + DB_TABLE_RIDE_GROUP_COLUMN_GROUP_SN + ") from " + DB_TABLE_RIDE_GROUP, null);
	      
	      if (c.moveToNext())
	    	  miLastRideGroupSerialNum = c.getInt(0);
	      else
	    	  miLastRideGroupSerialNum = -1;
	      c.close();
	      
  }

  /**
   * startRecording opens a new trip only from STOP; the other states keep the current trip.
   */
  public enum RIDE_RECORDING_STATUS { RECORDING, PAUSE, STOP, AUTO_PAUSE }

}
