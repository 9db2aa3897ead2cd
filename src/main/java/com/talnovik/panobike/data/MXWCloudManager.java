/*
 * Keeps the local SQLite data of a cycling app in step with a cloud backend. It signs users in,
 * pushes profile, sensor and trip records up, and pulls them back down on restore. Responses that
 * get checked are parsed into PKResponse and count as success only when status is 0 and
 * result.success is set. Trip sync first pulls server changes since the last sync timestamp and
 * merges them, and only then sends the local create, update or delete. A full trip restore starts
 * one KML and one XML download per trip, tracks them with two shared counters, and tells the App
 * when both counters reach zero.
 */
package com.talnovik.panobike.data;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.belrenor.cloud.FBAccessTokenKeeper;
import com.belrenor.cloud.KmlUtil;
import com.belrenor.cloud.MXWCloudWrapper;
import com.belrenor.cloud.MXWDBUtils;
import com.belrenor.cloud.MXWUser;
import com.belrenor.cloud.PKResponse;
import com.belrenor.cloud.PKResponse._rows;
import com.belrenor.cloud.PKTripObj;
import com.belrenor.cloud.PanoBikeUser;
import com.belrenor.cloud.PanobikeObj;
import com.belrenor.cloud.WeiboAccessTokenKeeper;
import com.belrenor.cloud.XmlUtil;
import com.belrenor.ui.WarningUtil;
import com.belrenor.util.UtilCVT;
import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilTime;
import com.google.android.gms.maps.model.LatLng;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A process-wide singleton; its counters and refresh flag live on the instance, so they go away
 * with releaseInstance.
 */
public class MXWCloudManager {

	/**
	 * The one shared instance, built lazily by getInstance and dropped by releaseInstance.
	 */
	private static MXWCloudManager mCM;
	/**
	 * Compared by exact string equality with the android version the server sends on each login
	 * response, so any difference in either direction flags an upgrade.
	 */
	private static String VERSION_MXW_CLOUD = "1.0.0";

	private App mApp;
	private MXWCloudWrapper mCloudWrapper;
	/**
	 * Set by handleNewTrip for every merged server row and consumed by updateTripList, so a later
	 * cloud callback refreshes the history once per batch.
	 */
	private boolean mNeedUpdateTripList = false;
	/**
	 * Pending KML track downloads during a restore; completion is reported only when this and
	 * mRestoreTripValuesCount are both zero.
	 */
	private int mRestoreLocationCount = 0;
	/**
	 * Pending XML value downloads, started one-for-one with the KML downloads for each restored
	 * trip.
	 */
	private int mRestoreTripValuesCount = 0;
	/**
	 * Bound to the main looper, so worker threads can hand view updates back to the UI thread.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	private MXWCloudManager(App app) {
		mApp = app;
		mCloudWrapper = MXWCloudWrapper.getInstance(mApp);
	}

	/**
	 * Synchronized so that two first calls cannot build two instances; once the instance exists,
	 * the App passed on later calls is ignored.
	 */
	public static synchronized MXWCloudManager getInstance(App app) {
		if (mCM == null)
			mCM = new MXWCloudManager(app);
		return mCM;
	}
	
	/**
	 * Clears only the static reference. Callbacks already queued still hold this instance and its
	 * counters, and the next getInstance builds a fresh one with zeroed counters.
	 */
	public void releaseInstance(){
		mCM = null;
	}
	
	/**
	 * The version must be non-null, because equals is invoked on it; "1.0" and "1.0.0" count as
	 * different.
	 */
	private void checkMXWCloudVersion(String version){
		UtilDBG.d("[OWEN] checkMXWCloudVersion - version:"+version);
		if(!version.equals(VERSION_MXW_CLOUD)){
			mApp.setMXWCloudUpgraded();
		}		
	}

	/**
	 * Gson fills PKResponse fields by matching JSON names; a new Gson per call carries no state
	 * from one response to the next.
	 */
	private PKResponse getJsonResponse(String response){
		Gson gson=new Gson();
		PKResponse json = gson.fromJson(response, PKResponse.class);
		return json;
	}
	
	/**
	 * Both conditions must hold: status 0 with result.success false is still a failure.
	 * json.result has to be present for this to evaluate.
	 */
	private boolean isResponseSuccess(PKResponse json){
		return (json.status == 0 && json.result.success);
	}

	/**
	 * Shared network-error path for register, login and social connect; it reports code -1 so the
	 * App can tell it apart from the server codes forwarded by loginUserResponse.
	 */
	private Response.ErrorListener mErrorResponse = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			UtilDBG.e("MXWCloudManager > ErrorListener : "+error.toString());
			mApp.loginFailed(-1);
		}
	};

	/**
	 * Registration goes through the same loginUserResponse handling as login, so a successful
	 * registration also stores the token and completes login. MXWCloudWrapper.clear runs only on a
	 * parsed failure; a network error reaches mErrorResponse alone.
	 */
	public void registerUser(String email, String password) {
		UtilDBG.d("[OWEN] registerUser - email:"+email);
		MXWUser user = new PanoBikeUser(mApp);
		user.setUserEmail(email);
		user.setPassword(password);
		user.registerInBackground(new Listener<String>() {
			@Override
			public void onResponse(String json) {
				UtilDBG.d("[OWEN] registerInBackground - onResponse : " + json);
				if(!loginUserResponse(json)){
					MXWCloudWrapper.clear(mApp);
				}
			}
		}, mErrorResponse);
	}

	/**
	 * Same flow as registerUser, but through loginInBackground.
	 */
	public void loginUser(String email, String password) {
		UtilDBG.d("[OWEN] registerUser - email:"+email);
		MXWUser user = new PanoBikeUser(mApp);
		user.setUserEmail(email);
		user.setPassword(password);
		user.loginInBackground(new Listener<String>() {
			@Override
			public void onResponse(String json) {
				UtilDBG.d("[OWEN] loginInBackground - onResponse : " + json);
				if(!loginUserResponse(json)){
					MXWCloudWrapper.clear(mApp);
				}
			}
		}, mErrorResponse);
	}

	/**
	 * type chooses which token keeper is cleared when the server rejects the account; any other
	 * type string only reports the failure through loginUserResponse. MXWCloudWrapper.clear is not
	 * called on this path.
	 */
	public void connectSocial(final String type, String uid) {
		UtilDBG.d("[OWEN] loginSocial - type:" + type + ", uid:" + uid);
		MXWUser user = new PanoBikeUser(mApp);
		user.setSocialAccount(type, uid);
		user.connectSocialInBackground(new Listener<String>() {
			@Override
			public void onResponse(String json) {
				UtilDBG.d("[OWEN] connectSocialInBackground - onResponse : " + json);
				if(!loginUserResponse(json)){
					if(type.equals("facebook")){
						FBAccessTokenKeeper.clear(mApp);
					}else if(type.equals("weibo")){
						WeiboAccessTokenKeeper.clear(mApp);
					}
				}
			}
		}, mErrorResponse);
	}
	
	/**
	 * The version check runs on every parsed response, success or not. On success the auth token
	 * is stored before loginCompleted is signalled, so whatever loginCompleted triggers can
	 * already use it. The returned flag tells the caller whether to discard its stored
	 * credentials.
	 */
	private boolean loginUserResponse(String response){

		PKResponse json = getJsonResponse(response);
		
		checkMXWCloudVersion(json.versions.android);
			
		boolean success;
		if(isResponseSuccess(json)){
			UtilDBG.d("[OWEN] userGuid : " + json.result.userGuid);
			mCloudWrapper.setAuthToken(json.result.auth_token);
			mApp.setUserGuid(json.result.userGuid);
			mApp.loginCompleted();
			success = true;
		} else {
			// The server's own failure code is forwarded here, while transport errors arrive
			// through mErrorResponse as -1.
			mApp.loginFailed(json.result.code);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * activity is used only to show the toast. A failure reuses loginFailed with the server code.
	 * No error listener is given, so a network failure gives no callback from here.
	 */
	public void requestNewPassword(final Activity activity, String email) {
		UtilDBG.d("[OWEN] requestNewPassword - email:" + email);
		MXWUser user = new PanoBikeUser(mApp);
		user.setUserEmail(email);
		user.requestNewPasswordInBackground(new Listener<String>() {
			@Override
			public void onResponse(String response) {
				UtilDBG.d("[OWEN] requestNewPasswordInBackground - onResponse : " + response);
				
				PKResponse json = getJsonResponse(response);
				if(isResponseSuccess(json)){
					WarningUtil.showToastLong(activity, R.string.warning_new_password_content);
				} else {
					mApp.loginFailed(json.result.code);
				}
			}
		});
	}
	
	/**
	 * The response is only logged; no local record changes after the upload.
	 */
	public void uploadUserAvatar(long userGuid, File avatarFile){
		MXWUser user = new PanoBikeUser(mApp);
		user.uploadAvatarInBackground(userGuid, avatarFile, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				UtilDBG.d("[OWEN] uploadUserAvatar > onResponse : " + response);
			}
		});
	}

	/**
	 * Sends the profile as a DBMember row, with both names UTF-8 encoded first. A remoteId of -1
	 * marks a profile never saved to the cloud and goes out as null. On success the server
	 * remoteId is written into user before DBMember.syncCloudCompleted, so that call sees the new
	 * id.
	 */
	public void savePrimaryUserData(final SQLiteDatabase db, final PrimaryUser user){
		
		String firstName = UtilCVT.encodeUTF8(user.firstName);
		String lastName = UtilCVT.encodeUTF8(user.lastName);
		
		PanobikeObj DBMemberObj = new PanobikeObj(mApp, "DBMember");
		DBMemberObj.put("firstname", firstName);
		DBMemberObj.put("lastname", lastName);
		DBMemberObj.put("email", user.email);
		DBMemberObj.put("photoUrl", user.photo_url);
		DBMemberObj.put("sex", user.sex);
		DBMemberObj.put("birthday", user.birthday);
		DBMemberObj.put("isMetric", user.isMetric);
		DBMemberObj.put("height", user.heightInCM);
		DBMemberObj.put("weight", user.weightInKG);
		DBMemberObj.put("remoteId", (user.remoteId != -1) ? user.remoteId : null);
		DBMemberObj.put("userGuid", user.userGuid);
		
		// Each save sends the row as live and dirty and passes the local timestamps through
		// unchanged.
		DBMemberObj.put("is_Deleted", 0);
		DBMemberObj.put("isDirty", 1);
		DBMemberObj.put("timestampInserted", user.timeStampInserted);
		DBMemberObj.put("timestampModified", user.timeStampModified);
		
		DBMemberObj.saveInBackground(new Listener<String>() {
			@Override
			public void onResponse(String response) {
				UtilDBG.d("[OWEN] savePrimaryUserData - onResponse : " + response);
				
				PKResponse json = getJsonResponse(response);
				if(isResponseSuccess(json)){
					user.remoteId = json.result.remoteId;
					DBMember.syncCloudCompleted(db, user);
				}
			}
		});
	}

	/**
	 * Unlike the profile save, a remoteId of -1 leaves the key out instead of sending null, and
	 * uuid always goes out empty. On success the local row found by sensor._id gets the server id,
	 * and the HRM list is refreshed.
	 */
	public void saveHRMSensor(final SQLiteDatabase db, final HeartRateSensorData sensor){
		
		String deviceName = UtilCVT.encodeUTF8(sensor.name);
		
		PanobikeObj DBHrmObj = new PanobikeObj(mApp, "DBHeartRateSensor");
		DBHrmObj.put("name", deviceName);
		DBHrmObj.put("macAddress", sensor.macAddress);
		DBHrmObj.put("uuid", "");
		if(sensor.remoteId != -1){
			DBHrmObj.put("remoteId", sensor.remoteId);
		}
		DBHrmObj.put("userGuid", sensor.userGuid);
		
		DBHrmObj.put("is_Deleted", 0);
		DBHrmObj.put("isDirty", 1);
		DBHrmObj.put("timestampInserted", sensor.timeStampInserted);
		DBHrmObj.put("timestampModified", sensor.timeStampModified);
		
		DBHrmObj.saveInBackground(new Listener<String>() {
			@Override
			public void onResponse(String response) {
				UtilDBG.d("[OWEN] saveHRMSensor > onResponse : " + response);
				
				PKResponse json = getJsonResponse(response);
				if(isResponseSuccess(json)){
					sensor.remoteId = json.result.remoteId;
					DBHeartRateSensor.syncCloudCompleted(db, "DBHeartRateSensor", sensor._id, sensor.remoteId);
					mApp.updateHRMList();
				}
			}
		});
	}

	public void saveCSCSensor(final SQLiteDatabase db, final SpdCadSensorData sensor) {

		String deviceName = UtilCVT.encodeUTF8(sensor.name);
		
		PanobikeObj DBCSCObj = new PanobikeObj(mApp, "DBSpdCadSensor");
		DBCSCObj.put("name", deviceName);
		DBCSCObj.put("macAddress", sensor.macAddress);
		DBCSCObj.put("uuid", "");
		// The circumference is kept locally in whole millimetres but sent in metres: 2096 becomes
		// 2.096f. restoreCSCSensor multiplies back.
		DBCSCObj.put("circum", sensor.circum/1000f);
		DBCSCObj.put("circumIndex", sensor.circumIndex);
		if(sensor.remoteId != -1){
			DBCSCObj.put("remoteId", sensor.remoteId);
		}
		DBCSCObj.put("userGuid", sensor.userGuid);
		
		DBCSCObj.put("is_Deleted", 0);
		DBCSCObj.put("isDirty", 1);
		DBCSCObj.put("timestampInserted", sensor.timeStampInserted);
		DBCSCObj.put("timestampModified", sensor.timeStampModified);
		
		DBCSCObj.saveInBackground(new Listener<String>() {
			@Override
			public void onResponse(String response) {
				UtilDBG.d("[OWEN] saveCSCSensor > onResponse : " + response);
				
				PKResponse json = getJsonResponse(response);
				if(isResponseSuccess(json)){
					sensor.remoteId = json.result.remoteId;
					// The local row is matched by the local _id, because the server id is only now
					// known.
					DBSpdCadSensor.syncCloudCompleted(db, "DBSpdCadSensor", sensor._id, sensor.remoteId);
					mApp.updateCSCList();					
				}
			}
		});
	}

	/**
	 * Column names come from MXWDBUtils.PKBikeCom, and the device settings are copied as they are.
	 * The remoteId, ownership and dirty handling matches the other sensor saves.
	 */
	public void saveBCSensor(final SQLiteDatabase db,final BikeComData sensor){
		PanobikeObj DBBCObj = new PanobikeObj(mApp, MXWDBUtils.PKBikeCom.TABLE_NAME);
		DBBCObj.put(MXWDBUtils.PKBikeCom.COLUMN_MAC_ADDRESS, sensor.macAddress);
		DBBCObj.put(MXWDBUtils.PKBikeCom.COLUMN_UUID, "");
		DBBCObj.put(MXWDBUtils.PKBikeCom.COLUMN_CURRENT_TRIP_RECORD_INDEX, sensor.currentTripRecordIndex);
		DBBCObj.put(MXWDBUtils.PKBikeCom.COLUMN_ODO_METER, sensor.odoInMeter);
		DBBCObj.put(MXWDBUtils.PKBikeCom.COLUMN_ART_SEC, sensor.artInSec);
		DBBCObj.put(MXWDBUtils.PKBikeCom.COLUMN_BIKE1_CIRCUM, sensor.bike1Circum);
		DBBCObj.put(MXWDBUtils.PKBikeCom.COLUMN_BIKE2_CIRCUM, sensor.bike2Circum);
		DBBCObj.put(MXWDBUtils.PKBikeCom.COLUMN_IS_METRIC, sensor.isMetric);
		DBBCObj.put(MXWDBUtils.PKBikeCom.COLUMN_IS_24HR, sensor.is24Hr);
		DBBCObj.put(MXWDBUtils.PKBikeCom.COLUMN_HEARTRATE_ZONE, sensor.heartRateZone);
		DBBCObj.put(MXWDBUtils.PKBikeCom.COLUMN_CADENCE_ZONE, sensor.cadenceZone);
		if(sensor.remoteId != -1){
			DBBCObj.put("remoteId", sensor.remoteId);
		}
		DBBCObj.put("userGuid", sensor.userGuid);
		
		DBBCObj.put("is_Deleted", 0);
		DBBCObj.put("isDirty", 1);
		DBBCObj.put("timestampInserted", sensor.timeStampInserted);
		DBBCObj.put("timestampModified", sensor.timeStampModified);
		
		DBBCObj.saveInBackground(new Listener<String>() {
			@Override
			public void onResponse(String response) {
				UtilDBG.d("[OWEN] saveBCSensor > onResponse : " + response);
				
				PKResponse json = getJsonResponse(response);
				if(isResponseSuccess(json)){
					sensor.remoteId = json.result.remoteId;
					DBBikeCom.syncCloudCompleted(db, MXWDBUtils.PKBikeCom.TABLE_NAME, sensor._id, sensor.remoteId);
					mApp.updateBCList();
				}
			}
		});
	}

	/**
	 * Deletion is a save with is_Deleted 1 and no descriptive fields; for a sensor never synced
	 * (remoteId -1) only the flag is sent. No listener is given, so the result is never checked
	 * and the local row is not touched here.
	 */
	public void deleteHRMSensor(HeartRateSensorData sensor){
		PanobikeObj DBHrmObj = new PanobikeObj(mApp, "DBHeartRateSensor");
		if(sensor.remoteId != -1){
			DBHrmObj.put("remoteId", sensor.remoteId);
		}
		DBHrmObj.put("is_Deleted", 1);
		
		DBHrmObj.saveInBackground();
	}
	
	/**
	 * Same deletion request as deleteHRMSensor, against the speed and cadence table.
	 */
	public void deleteCSCSensor(SpdCadSensorData sensor) {
		PanobikeObj DBCscObj = new PanobikeObj(mApp, "DBSpdCadSensor");
		if(sensor.remoteId != -1){
			DBCscObj.put("remoteId", sensor.remoteId);
		}
		DBCscObj.put("is_Deleted", 1);
		
		DBCscObj.saveInBackground();
	}

	/**
	 * Same deletion request as deleteHRMSensor, against the bike computer table.
	 */
	public void deleteBCSensor(BikeComData sensor){
		PanobikeObj DBBCObj = new PanobikeObj(mApp, MXWDBUtils.PKBikeCom.TABLE_NAME);
		if(sensor.remoteId != -1){
			DBBCObj.put("remoteId", sensor.remoteId);
		}
		DBBCObj.put("is_Deleted", 1);
		
		DBBCObj.saveInBackground();
	}
	
	/**
	 * Fetches every HRM row for userGuid and inserts it on a new thread, so parsing and database
	 * writes stay off the callback thread. Rows with macAddress "0" or a non-zero is_Deleted are
	 * skipped.
	 */
	public void restoreHRMSensor(final SQLiteDatabase db, long userGuid){
		PanobikeObj DBHRMObj = new PanobikeObj(mApp, "DBHeartRateSensor");
		DBHRMObj.restoreInBackground(userGuid, new Listener<String>() {
			@Override
			public void onResponse(final String response) {
				UtilDBG.d("[OWEN] restoreHRMSensor > response : " + response);
				new Thread(new Runnable() {
					@Override
					public void run() {
						PKResponse json = getJsonResponse(response);
						if(isResponseSuccess(json)){
							// An empty result returns before the view refresh below, so the HRM
							// views are not touched.
							if(json.result.rows.length == 0){
								return;
							}
							
							for(_rows row:json.result.rows){
								HeartRateSensorData sensor = new HeartRateSensorData();
								sensor.name = row.name;
								sensor.macAddress = row.macAddress;
								sensor.uuid = row.uuid;
								sensor.userGuid = row.userGuid;
								sensor.remoteId = row.remoteId;
								sensor.timeStampInserted = row.timestampInserted;
								sensor.timeStampModified = row.timestampModified;
								sensor.isDeleted = row.is_Deleted;
								
								// A comparison with the literal first, so a null macAddress is not
								// skipped and is passed on to the insert.
								if("0".equals(sensor.macAddress) || sensor.isDeleted != 0){
									continue;
								}else{
									DBHeartRateSensor.restoreHRMSensor(db, sensor);
								}
							}
							
							// The views are updated on the main thread.
							mMainHandler.post(new Runnable() {
								@Override
								public void run() {
									mApp.updateHRMList();
									mApp.updateViewHRM();
								}
							});
						}
					}
				}).start();
			}
		});
	}
	
	/**
	 * Same restore flow as restoreHRMSensor, for speed and cadence sensors; it also carries the
	 * wheel circumference and its index.
	 */
	public void restoreCSCSensor(final SQLiteDatabase db, long userGuid){
		PanobikeObj DBCscObj = new PanobikeObj(mApp, "DBSpdCadSensor");
		DBCscObj.restoreInBackground(userGuid, new Listener<String>() {
			@Override
			public void onResponse(final String response) {
				UtilDBG.d("[OWEN] restoreCSCSensor > response : " + response);
				new Thread(new Runnable() {
					@Override
					public void run() {
						PKResponse json = getJsonResponse(response);
						if(isResponseSuccess(json)){
							if(json.result.rows.length == 0){
								return;
							}
							
							for(_rows row:json.result.rows){
								SpdCadSensorData sensor = new SpdCadSensorData();
								sensor.name = row.name;
								sensor.macAddress = row.macAddress;
								sensor.uuid = row.uuid;
								// Rounded to the millimetre, as a metre figure such as 2.096 may
								// multiply to just below 2096.
								sensor.circum = (int) Math.round(row.circum * 1000);
								sensor.circumIndex = row.circumIndex;
								sensor.userGuid = row.userGuid;
								sensor.remoteId = row.remoteId;
								sensor.timeStampInserted = row.timestampInserted;
								sensor.timeStampModified = row.timestampModified;
								sensor.isDeleted = row.is_Deleted;
								
								if("0".equals(sensor.macAddress) || sensor.isDeleted != 0){
									continue;
								}else{
									DBSpdCadSensor.restoreCSCSensor(db, sensor);
								}
							}
							
							mMainHandler.post(new Runnable() {
								@Override
								public void run() {
									mApp.updateCSCList();
									mApp.updateViewCSC();
								}
							});
							
						}
					}
				}).start();
			}
		});
	}
	
	/**
	 * Unlike the HRM and CSC restores, there is no empty-list early return here, and no list or
	 * view refresh after the inserts.
	 */
	public void restoreBCSensor(final SQLiteDatabase db, long userGuid){
		PanobikeObj DBBCObj = new PanobikeObj(mApp, MXWDBUtils.PKBikeCom.TABLE_NAME);
		DBBCObj.restoreInBackground(userGuid, new Listener<String>() {
			@Override
			public void onResponse(final String response) {
				UtilDBG.d("[OWEN] restoreBCSensor > response : " + response);
				new Thread(new Runnable() {
					@Override
					public void run() {
						PKResponse json = getJsonResponse(response);
						if(isResponseSuccess(json)){
							for(_rows row:json.result.rows){
								BikeComData sensor = new BikeComData();
								sensor.macAddress = row.macAddress;
								sensor.uuid = row.uuid;
								sensor.currentTripRecordIndex = row.currentTripRecordIndex;
								sensor.odoInMeter = row.odoInMeter;
								sensor.artInSec = row.artInSec;
								sensor.bike1Circum = row.bike1Circum;
								sensor.bike2Circum = row.bike2Circum;
								sensor.isMetric = row.isMetric;
								sensor.is24Hr = row.is24Hr;
								sensor.heartRateZone = row.heartRateZone;
								sensor.cadenceZone = row.cadenceZone;
								sensor.userGuid = row.userGuid;
								sensor.remoteId = row.remoteId;
								sensor.timeStampInserted = row.timestampInserted;
								sensor.timeStampModified = row.timestampModified;
								sensor.isDeleted = row.is_Deleted;
								
								if("0".equals(sensor.macAddress) || sensor.isDeleted != 0){
									continue;
								}else{
									DBBikeCom.restoreBC(db, sensor);
								}
							}
						}
					}
				}).start();
			}
		});
	}
	
	/**
	 * The local trip change that checkNewTripAndSave replays once server changes have been merged.
	 */
	public enum TRIP_ACTION{
		CREATE,
		UPDATE,
		DELETE
	}

	// Pulls server-side trip changes since the last sync, then applies the local action.
	public void checkNewTripAndSave(final SQLiteDatabase db,
			final TripData newTrip, final TRIP_ACTION action){

		// The timestamp is read when the request is made, so only rows changed since that point
		// come back. It is advanced only by later successful create, update or delete callbacks.
		long timestamp = mApp.getLastSyncTimestamp();
		UtilDBG.i("[OWEN] +++ checkNewTripAndSave +++ timestamp : " + UtilTime.getFormatTime(timestamp));
		
		PKTripObj DBTripObj = new PKTripObj(mApp);
		DBTripObj.getDataInBackground(newTrip.userGuid, timestamp, new Listener<String>() {
			@Override
			public void onResponse(final String response) {
				UtilDBG.v("[OWEN] +++ getDBTripData +++ response : " + response);

				new Thread(new Runnable() {
					@Override
					public void run() {
						
						PKResponse json = getJsonResponse(response);
						// If the fetch is not a success, the merge is skipped, but the local
						// action below still runs.
						if(isResponseSuccess(json)){
							// Only rows new to this device start downloads, so only those are
							// counted.
							int newRows = 0;
							for(_rows row:json.result.rows){
								// Example: five rows, one flagged deleted and one already stored
								// locally by remoteId, give 2. Each of those two later starts one
								// KML and one XML download through handleNewTrip.
								if(row.is_Deleted != 1 && DBTrip.getTripByRemoteId(db, row.remoteId) == null){
									newRows++;
								}
							}
							// Added to, so a restore still running keeps its own downloads.
							synchronized(MXWCloudManager.this){
								mRestoreLocationCount += newRows;
								mRestoreTripValuesCount += newRows;
							}
							
							// Rows are merged in server order, each copied field by field into a
							// fresh TripData.
							for(_rows row:json.result.rows){
								TripData trip = new TripData();
								trip.name = row.name;
								trip.deviceName = row.deviceName;
								trip.beginDate_unix = row.beginDate;
								trip.endDate_unix = row.endDate;
								trip.distance_km = row.distance;
								trip.runTime_sec = row.runTime;
								
								trip.calories = row.calories;
								trip.avgSpeed_kps = row.averageSpeed;
								trip.maxSpeed_kps = row.maxSpeed;
								trip.minAltitude = row.minAltitude;
								trip.maxAltitude = row.maxAltitude;
								
								trip.avgCadence = row.averageCadence;
								trip.maxCadence = row.maxCadence;
								trip.avgHeartRate = row.averageHeartRate;
								trip.maxHeartRate = row.maxHeartRate;
								trip.avgPower = row.averagePower;
								trip.maxPower = row.maxPower;
								
								trip.userGuid = row.userGuid;
								trip.remoteId = row.remoteId;
								trip.timeStampInserted = row.timestampInserted;
								trip.timeStampModified = row.timestampModified;
								trip.isDeleted = row.is_Deleted;
								// The server's dirty flag is copied over, but handleNewTrip
								// decides by the local copy's flag.
								trip.isDirty = row.is_Dirty;
								
								handleNewTrip(db, trip);
							}
						}
						
						// Runs whether or not the fetch reported success, but only once a response
						// arrives, since no error listener is given and a network failure drops
						// the action.
						if(action == TRIP_ACTION.CREATE){
							doSaveNewTrip2Cloud(db, newTrip);
						}else if(action == TRIP_ACTION.UPDATE){
							updateTripToCloud(newTrip);
						}else if(action == TRIP_ACTION.DELETE){
							deleteTripFromCloud(db, newTrip);
						} 
					}
				}).start();
			}
		});		
	}
	
	/**
	 * A server row has three outcomes. If it is deleted, the local trip with that remoteId is
	 * removed. If it is unknown locally, it is inserted and its track and values are downloaded.
	 * If it is known and the local copy is not dirty, only the name is taken. A dirty local copy
	 * is left as it is, so unsynced local edits win.
	 */
	private void handleNewTrip(SQLiteDatabase db, TripData serverTrip) {
		if(serverTrip.isDeleted == 1){
			LocalDBHandler.deleteTripByTripId(db, serverTrip.remoteId);
		}else{
			TripData localTrip = DBTrip.getTripByRemoteId(db, serverTrip.remoteId);
			if(localTrip == null){				
				serverTrip._id = DBTrip.restoreTrip(db, serverTrip);
				restoreLocationAndValues(db, serverTrip);
			}else if(localTrip.isDirty == 0){ 
				DBTrip.renameTripByRemoteId(db, serverTrip.name, serverTrip.remoteId);		
			}
		}
		mNeedUpdateTripList = true;
	}

	/**
	 * Refreshes the history only if a merge happened since the last refresh, then clears the flag
	 * so later callbacks do not refresh again.
	 */
	private void updateTripList() {
		if(mNeedUpdateTripList){
			mNeedUpdateTripList = false;
			mApp.updateRideDataHistory();
		}
	}
	
	/**
	 * On success the server remoteId is stored on the trip, in the App and in the database before
	 * the KML and XML uploads, because both uploads address the trip by that id. db.isOpen guards
	 * against writing after the database was closed. The sync timestamp advances only on success,
	 * so a failed create is fetched again by the next merge.
	 */
	private void doSaveNewTrip2Cloud(final SQLiteDatabase db, final TripData newTrip) {
		UtilDBG.d("[OWEN] createNewTrip2Cloud - newTrip id : "+newTrip._id);

		PKTripObj DBTripObj = newPKTripObj(newTrip);
		DBTripObj.createInBackground(newTrip.userGuid, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				UtilDBG.d("[OWEN] createNewTrip2Cloud - onResponse : " + response);

				PKResponse json = getJsonResponse(response);
				if (isResponseSuccess(json) && db.isOpen()) {
					newTrip.remoteId = json.result.remoteId;
					mApp.updateNewTripId(newTrip._id, newTrip.remoteId);
					DBTrip.syncCloudCompleted(db, newTrip._id, newTrip.remoteId);
					
					uploadLocationKML(db, newTrip);
					uploadValuesData(db, newTrip);
					updateTripList();
					
					mApp.updateLastSyncTimestamp();					
				}
			}
		});
	}

	/**
	 * Builds a KML from the stored points and uploads it against the trip's remoteId; the response
	 * is only logged.
	 */
	private void uploadLocationKML(SQLiteDatabase db, TripData trip) {
		UtilDBG.d("[OWEN] saveDBLocation2Cloud - tripId : "
				+ trip.remoteId + ", local_tripId : " + trip._id);
		
		// The track is the trip's own points in the database. No KML is sent for a trip without
		// points.
		ArrayList<LatLng> route = DBLocation.getLatLngList(db, trip._id);
		if (route == null || route.size() == 0) {
			return;
		}
		
		// The file covers the point list plus the trip's begin and end times.
		File kmlFile = KmlUtil.generate(route, trip.beginDate_unix, trip.endDate_unix);
		PKTripObj TripObj = new PKTripObj(mApp);
		TripObj.uploadKMLInBackground(trip.userGuid, trip.remoteId,	kmlFile, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				UtilDBG.d("[OWEN] saveDBLocation2Cloud - onResponse : " + response);
			}
		});
	}

	/**
	 * The altitude list acts as a gate: with no altitude samples, none of the seven series is
	 * uploaded, even if others hold data.
	 */
	private void uploadValuesData(SQLiteDatabase db, TripData trip) {
		List<TripValueData> altitudeList = DBValues.getTripValueList(db, "DBAltitude",trip._id);
		if (altitudeList.size() > 0) {
			List<TripValueData> cadenceList = DBValues.getTripValueList(db, "DBCadence",trip._id);
			List<TripValueData> distanceList = DBValues.getTripValueList(db, "DBDistance", trip._id);
			List<TripValueData> gradeList = DBValues.getTripValueList(db, "DBGrade", trip._id);
			List<TripValueData> heartrateList = DBValues.getTripValueList(db,"DBHeartRate", trip._id);
			List<TripValueData> powerList = DBValues.getTripValueList(db, "DBPower", trip._id);
			List<TripValueData> speedList = DBValues.getTripValueList(db, "DBSpeed", trip._id);

			File xmlFile = XmlUtil.generate(altitudeList, cadenceList, distanceList,gradeList, heartrateList, powerList, speedList);
			uploadValuesXML(xmlFile, trip);
		}
	}

	private void uploadValuesXML(File xmlFile, TripData trip) {
		UtilDBG.d("[OWEN] uploadValueData - tripId : " + trip.remoteId+ ", xmlFile : " + xmlFile);

		// A null file means nothing is sent, and no error is reported.
		if (xmlFile != null) {
			PKTripObj TripObj = new PKTripObj(mApp);
			TripObj.uploadXMLInBackground(trip.userGuid, trip.remoteId, xmlFile, new Listener<String>() {
				@Override
				public void onResponse(String response) {
					UtilDBG.d("[OWEN] uploadValueXML - onResponse : "	+ response);

				}
			});
		}
	}
		
	/**
	 * A thin entry point; profile restore goes only through restoreDBMember.
	 */
	public void startRestoreUserProfile(SQLiteDatabase db, long userGuid) {
		UtilDBG.d("[OWEN] startRestoreUserProfile - userGuid : " + userGuid);
		restoreDBMember(db, userGuid);
	}
	
	/**
	 * A thin entry point; completion is reported later through restoreDatabaseFinish.
	 */
	public void startRestoreTripData(final SQLiteDatabase db, long userGuid) {
		restoreDBTrip(db, userGuid);
	}
	
	/**
	 * Starts three independent requests with no order between them; each one finishes and
	 * refreshes on its own.
	 */
	public void startRestoreBleSensorData(SQLiteDatabase db, long userGuid){
		restoreHRMSensor(db, userGuid);
		restoreCSCSensor(db, userGuid);
		restoreBCSensor(db, userGuid);
	}
	
	/**
	 * The decrement and the zero check share one lock, so exactly one finishing download sees both
	 * counters at zero. Example: counts 1 and 1; the KML finishes first (0,1, no report), then the
	 * XML (0,0, report).
	 */
	private void checkLocationRestoreCompleted(){
		synchronized(this){
			mRestoreLocationCount--;
			checkRestoreCompleted();
		}
	}
	
	/**
	 * The XML-side partner of checkLocationRestoreCompleted, under the same lock.
	 */
	private void checkTripValuesRestoreCompleted(){
		synchronized(this){
			mRestoreTripValuesCount--;
			checkRestoreCompleted();
		}
	}
	
	/**
	 * Expects the caller to hold this object's lock. restoreDatabaseFinish runs on whichever
	 * worker thread made the last decrement, not on the main thread.
	 */
	private void checkRestoreCompleted(){
		if(mRestoreLocationCount == 0 && mRestoreTripValuesCount == 0){
			mApp.restoreDatabaseFinish();
		}
	}
	
	/**
	 * Only the first returned row is used. No rows, or a failed response, reports
	 * restoreUserProfileFailed.
	 */
	private void restoreDBMember(final SQLiteDatabase db, long userGuid){
		UtilDBG.d("[OWEN] restoreDBMember - userGuid : " + userGuid);
		PanobikeObj DBMemberObj = new PanobikeObj(mApp, "DBMember");
		DBMemberObj.restoreInBackground(userGuid, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				PKResponse json = getJsonResponse(response);
				if(isResponseSuccess(json) && json.result.rows.length > 0){
					_rows row = json.result.rows[0];
					MemberData user = new MemberData();
					user.firstName = row.firstname;
					user.lastName = row.lastname;
					user.email = row.email;
					user.sex = row.sex;
					user.birthday = row.birthday;
					
					user.heightInCM = row.height;
					user.weightInKG = row.weight;
					user.isMetric = row.isMetric;
					// Only METRIC gives "km"; any other value gives "mile".
					user.unit = (user.isMetric == MemberData.METRIC) ? "km" : "mile";
					
					user.userGuid = row.userGuid;
					user.remoteId = row.remoteId;
					
					user.timeStampInserted = row.timestampInserted;
					user.timeStampModified = row.timestampModified;
					mApp.restoreUserProfileCompleted(user);
				}else{
					mApp.restoreUserProfileFailed();
				}
			}
		});
	}
	
	/**
	 * Restores every trip row for userGuid, then downloads each trip's track and values. An empty
	 * list, or a network error, reports restoreDatabaseFinish right away.
	 */
	private void restoreDBTrip(final SQLiteDatabase db, long userGuid) {
		UtilDBG.d("[OWEN] restoreDBTrip - userGuid : " + userGuid);
		PKTripObj DBTripObj = new PKTripObj(mApp);
		DBTripObj.restoreInBackground(userGuid, new Listener<String>() {
			@Override
			public void onResponse(final String response) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						PKResponse json = getJsonResponse(response);
						
						if(isResponseSuccess(json)){
							if(json.result.rows.length == 0){
								mApp.restoreDatabaseFinish();
							}else{
								// Both counters are set to the full row count before any download
								// starts, so downloads finishing during the loop cannot reach zero
								// early. Example: three rows with one deleted drop to 2 at once,
								// and the two remaining trips count down with their KML and XML
								// results.
								mRestoreLocationCount = json.result.rows.length;
								mRestoreTripValuesCount =  json.result.rows.length;
								
								for (_rows row : json.result.rows) {
									TripData trip = new TripData();
									trip.name = row.name;
									trip.deviceName = row.deviceName;
									trip.beginDate_unix = row.beginDate;
									trip.endDate_unix = row.endDate;
									trip.distance_km = row.distance;
									trip.runTime_sec = row.runTime;
									
									trip.calories = row.calories;
									trip.avgSpeed_kps = row.averageSpeed;
									trip.maxSpeed_kps = row.maxSpeed;
									trip.minAltitude = row.minAltitude;
									trip.maxAltitude = row.maxAltitude;
									
									trip.avgCadence = row.averageCadence;
									trip.maxCadence = row.maxCadence;
									trip.avgHeartRate = row.averageHeartRate;
									trip.maxHeartRate = row.maxHeartRate;
									trip.avgPower = row.averagePower;
									trip.maxPower = row.maxPower;
									
									trip.userGuid = row.userGuid;
									trip.remoteId = row.remoteId;
									trip.timeStampInserted = row.timestampInserted;
									trip.timeStampModified = row.timestampModified;
									trip.isDeleted = row.is_Deleted;
									
									// A trip deleted on the server is not restored, but it still
									// counts down like a finished download.
									if(trip.isDeleted != 0){
										checkLocationRestoreCompleted();
										checkTripValuesRestoreCompleted();
										continue;
									}
									
									// The local _id returned by the insert is kept on trip,
									// because the downloads attach each point and sample to it.
									trip._id = DBTrip.restoreTrip(db, trip);
									
									restoreLocationAndValues(db, trip);
								}
							}
						}
					}
				}).start();
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				UtilDBG.e("VolleyError : " + error.toString());
				mApp.restoreDatabaseFinish();
			}
		});
	}
	
	/**
	 * The two downloads start without waiting on each other, and each decrements only its own
	 * counter.
	 */
	private void restoreLocationAndValues(final SQLiteDatabase db, final TripData trip){
		restoreLocation(db, trip);
		restoreTripValue(db, trip);
	}
	
	/**
	 * Parses the KML on a new thread and links every point to both the remote and the local trip
	 * id. The counter drops after all inserts, or on a network error, so a failed download never
	 * stalls completion.
	 */
	private void restoreLocation(final SQLiteDatabase db, final TripData trip){
		PKTripObj TripObj = new PKTripObj(mApp);
		TripObj.getKMLInBackground(trip.userGuid, trip.remoteId,
				new Listener<String>() {
					@Override
					public void onResponse(final String response) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<LocationData> locationList = KmlUtil.parseLocationKML(response);
								
								for(LocationData location:locationList){
									location.tripId = trip.remoteId;
									location.local_tripId = trip._id;
									DBLocation.restoreLocation(db, location);
								}
								checkLocationRestoreCompleted();
							}
						}).start();
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						UtilDBG.e("VolleyError : " + error.toString());
						checkLocationRestoreCompleted();
					}
				});
	}
	
	/**
	 * XmlUtil.parser returns a map from table name to samples, and each entry is inserted into the
	 * table named by its key. The counter drops after the inserts, or on a network error.
	 */
	private void restoreTripValue(final SQLiteDatabase db, final TripData trip){
		PKTripObj TripObj = new PKTripObj(mApp);
		TripObj.getXMLInBackground(trip.userGuid, trip.remoteId, 
				new Listener<String>() {
					@Override
					public void onResponse(final String response) {
						UtilDBG.d("[OWEN] restoreTripValue - onResponse : " + response);
						new Thread(new Runnable() {
							@Override
							public void run() {
								Map<String,List<TripValueData>> mapDataList = XmlUtil.parser(response);
								for (Entry<String, List<TripValueData>> entry : mapDataList.entrySet()) {
									String table = entry.getKey();
									List<TripValueData> dataList = entry.getValue();
									for(TripValueData data:dataList){
										data.tripId = trip.remoteId;
										data.local_tripId = trip._id;
										DBValues.restoreTripValue(db, table, data);
									}
								}
								checkTripValuesRestoreCompleted();
							}
						}).start();
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						UtilDBG.e("VolleyError : " + error.toString());
						checkTripValuesRestoreCompleted();
					}
				});
	}
	
	/**
	 * The response is not checked: the history refresh and the timestamp advance happen for any
	 * reply. No error listener is given, so a network failure does neither.
	 */
	private void deleteTripFromCloud(final SQLiteDatabase db, final TripData trip){
		UtilDBG.i("[OWEN] +++ deleteTripFromCloud +++ tripId : " + trip.remoteId);

		PKTripObj DBTripObj = new PKTripObj(mApp);
		DBTripObj.deleteInBackground(trip.userGuid, trip.remoteId, new Listener<String>() {
			@Override
			public void onResponse(String json) {
				UtilDBG.v("[OWEN] +++ deleteFromDBTrip +++ response : "+ json);
				updateTripList();
				mApp.updateLastSyncTimestamp();
			}
		});
	}
	
	/**
	 * The whole trip is sent through newPKTripObj, so every field, not only the name, is
	 * overwritten on the server; the reply is not checked.
	 */
	private void updateTripToCloud(final TripData trip) {
		UtilDBG.i("[OWEN] +++ renameDBTrip +++ tripId : " + trip.remoteId);
		PKTripObj DBTripObj = newPKTripObj(trip);
		DBTripObj.updateInBackground(trip.userGuid, trip.remoteId, new Listener<String>() {
			@Override
			public void onResponse(String json) {
				UtilDBG.v("[OWEN] +++ renameDBTrip +++ response : " + json);
				updateTripList();
				mApp.updateLastSyncTimestamp();
			}
		});
	}
	
	/**
	 * A shared builder for trip create and update. The name is UTF-8 encoded, a remoteId of -1
	 * goes out as null, and every trip is sent as live and dirty.
	 */
	private PKTripObj newPKTripObj(final TripData trip){
		String tripName = UtilCVT.encodeUTF8(trip.name);
		
		PKTripObj DBTripObj = new PKTripObj(mApp);
		DBTripObj.put("name", tripName);
		DBTripObj.put("deviceName", trip.deviceName);
		DBTripObj.put("beginDate", trip.beginDate_unix);
		DBTripObj.put("endDate", trip.endDate_unix);
		DBTripObj.put("distance", trip.distance_km);
		DBTripObj.put("runTime", trip.runTime_sec);
		
		DBTripObj.put("averageSpeed", trip.avgSpeed_kps);
		DBTripObj.put("maxSpeed", trip.maxSpeed_kps);
		DBTripObj.put("averageCadence", trip.avgCadence);
		DBTripObj.put("maxCadence", trip.maxCadence);		
		DBTripObj.put("averagePower", trip.avgPower);
		DBTripObj.put("maxPower", trip.maxPower);
		DBTripObj.put("averageHeartRate", trip.avgHeartRate);
		DBTripObj.put("maxHeartRate", trip.maxHeartRate);
		DBTripObj.put("minAltitude", trip.minAltitude);
		DBTripObj.put("maxAltitude", trip.maxAltitude);
		DBTripObj.put("calories", trip.calories);
		
		DBTripObj.put("remoteId", (trip.remoteId == -1) ? null : trip.remoteId);
		DBTripObj.put("userGuid", trip.userGuid);
		DBTripObj.put("timestampInserted", trip.timeStampInserted);
		DBTripObj.put("timestampModified", trip.timeStampModified);
		DBTripObj.put("is_Deleted", 0);
		DBTripObj.put("isDirty", 1);
		return DBTripObj;
	}
	
}
