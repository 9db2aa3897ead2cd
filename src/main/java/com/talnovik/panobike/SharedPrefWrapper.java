/*
 * Reads and writes the app's ride display settings and first-run flags in one private
 * SharedPreferences file. A single instance, built from the first context passed to newInstance,
 * holds the preferences and one shared editor. Getters return fixed defaults for keys that were
 * never saved. Each write goes through applyIt, which picks the typed put method from the value's
 * boxed class and then calls apply.
 */
package com.talnovik.panobike;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilTime;
import com.talnovik.panobike.dialogfragment.DFDisplay;
import com.talnovik.panobike.map.MapConst;

public class SharedPrefWrapper {
	
	/**
	 * Name of the preferences file; changing it would leave earlier saved values unread.
	 */
	private final String PREFERENCE_KEY = "com.talnovik.panobike.preferences.ActivityMain";
	
	private static final String KEY_START_RIDE_UI_MODE = "start_ride_ui_mode";
	private static final String KEY_RIDE_UI_STYLE_01 = "ride_ui_01";
	private static final String KEY_RIDE_UI_STYLE_02 = "ride_ui_02";
	
	private static final String KEY_MAP_SDK = "map_sdk";
	
	private static final String KEY_CLOUD_LAST_SYNC_TIMESTAMP = "last_sync_timestamp";
	
	private static final String KEY_AUTO_PAUSE = "auto_pause";
	
	private static final String KEY_READ_TUTORIAL_NEW_FEATURE = "read_tutorial_new_feature";
	
	private static final String KEY_READ_NEW_SETTING = "read_new_setting";
	private static final String KEY_READ_DISPLAY_SETTING = "read_display_setting";
	private static final String KEY_READ_MAP_TYPE_SETTING = "read_map_type_setting";
	
	private static final String KEY_READ_GPS_REMOVE_NOTIFY = "read_gps_remove_notify";

	
	
	private static SharedPrefWrapper mWrapper = null;
	private SharedPreferences mSharedPref = null;
	/**
	 * One editor is created and reused for every write.
	 */
	private SharedPreferences.Editor mEditor = null;
	
	private SharedPrefWrapper(Context context) {
		mSharedPref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
		mEditor = mSharedPref.edit();
	}
	
	/**
	 * Later calls return the first instance and ignore their context.
	 */
	public static SharedPrefWrapper newInstance(Context context) {
		if(mWrapper == null){
			mWrapper = new SharedPrefWrapper(context);
		}
		return mWrapper;
	}
	
	public long getLastSyncTimeStamp(){			
		// When no sync time was ever saved, this returns the current time instead of 0, so a first
		// call looks as if a sync just happened.
		return mSharedPref.getLong(KEY_CLOUD_LAST_SYNC_TIMESTAMP, UtilTime.currentUnixTime());
	}
	
	public boolean isDayMode(){
		return mSharedPref.getBoolean(KEY_START_RIDE_UI_MODE, false);
	}
	
	public int getRideUIType01(){
		return mSharedPref.getInt(KEY_RIDE_UI_STYLE_01, DFDisplay.STANDARD);
	}
	
	public int getRideUIType02(){
		return mSharedPref.getInt(KEY_RIDE_UI_STYLE_02, DFDisplay.BASIC);
	}
	
	public int getMapType(){
		return mSharedPref.getInt(KEY_MAP_SDK, MapConst.MapSDK.GOOGLE.getValue());
	}
	
	public boolean isAutoPauseEnabled(){
		// Auto-pause is on by default; every other boolean here defaults to false.
		return mSharedPref.getBoolean(KEY_AUTO_PAUSE, true);
	}
	
	public boolean isReadTutorialNewFeature(){
		return mSharedPref.getBoolean(KEY_READ_TUTORIAL_NEW_FEATURE, false);
	}
	
	public boolean isReadNewSetting(){
		return mSharedPref.getBoolean(KEY_READ_NEW_SETTING, false);
	}
	
	public boolean isReadDisplaySetting(){
		return mSharedPref.getBoolean(KEY_READ_DISPLAY_SETTING, false);
	}
	
	public boolean isReadMapTypeSetting(){
		return mSharedPref.getBoolean(KEY_READ_MAP_TYPE_SETTING, false);
	}
	
	public boolean isReadGpsRemoveNotify(){
		return mSharedPref.getBoolean(KEY_READ_GPS_REMOVE_NOTIFY, false);
	}
	
	
	
	/**
	 * The long argument is boxed to Long, so applyIt stores it with putLong.
	 */
	public void updateLastSyncTimestamp(long timeStamp){
		applyIt(KEY_CLOUD_LAST_SYNC_TIMESTAMP, timeStamp);
	}
	
	public void updateDayNightMode(boolean isDayMode){
		applyIt(KEY_START_RIDE_UI_MODE, isDayMode);
	}
	
	/**
	 * This makes two separate applyIt calls, and so two apply calls, one for each style.
	 */
	public void saveRideUIStyle(int uiType01, int uiType02){
		applyIt(KEY_RIDE_UI_STYLE_01, uiType01);
		applyIt(KEY_RIDE_UI_STYLE_02, uiType02);
	}
	
	public void saveMapType(int mapType){
		applyIt(KEY_MAP_SDK, mapType);
	}
	
	public void enableAutoPause(boolean isEnable){
		applyIt(KEY_AUTO_PAUSE, isEnable);
	}
	
	/**
	 * The read-marking methods only ever store true; no method here sets these flags back to
	 * false.
	 */
	public void readTutorialNewFeature(){
		applyIt(KEY_READ_TUTORIAL_NEW_FEATURE, true);
	}
	
	public void readNewSetting(){
		applyIt(KEY_READ_NEW_SETTING, true);
	}
	
	public void readDisplaySetting(){
		applyIt(KEY_READ_DISPLAY_SETTING, true);
	}
	
	public void readMapTypeSetting(){
		applyIt(KEY_READ_MAP_TYPE_SETTING, true);
	}
	
	public void readGpsRemoveNotify(){
		applyIt(KEY_READ_GPS_REMOVE_NOTIFY, true);
	}
	
	
	
	/**
	 * Dispatch relies on autoboxing: an int argument arrives as Integer and a boolean as Boolean.
	 */
	private  boolean applyIt(String key, Object obj) {
		if (obj instanceof Boolean) {
			mEditor.putBoolean(key, (Boolean) obj);
		} else if (obj instanceof Integer) {
			mEditor.putInt(key, (Integer) obj);
		} else if (obj instanceof Long) {
			mEditor.putLong(key, (Long) obj);
		} else if (obj instanceof String) {
			mEditor.putString(key, obj.toString());
		} else {
			UtilDBG.e("SharedPrefWrapper applyIt, unexpected object type");	
			// Nothing is written for an unsupported type; the callers in this class ignore the
			// return value.
			return false;
		}
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a getter called right after sees the new value.
		mEditor.apply();
		return true;
	}
	
}
