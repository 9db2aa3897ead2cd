/*
 * Runs the app's main screen. It hosts the ride, history, accessories, settings, tutorial and
 * ride-group fragments, and it turns location fixes, Bluetooth speed, cadence and heart-rate
 * readings and phone orientation into ride data held by App. Fixes arrive in onLocationChanged:
 * while RECORDING they add distance, speed and route points, and otherwise they only move the map
 * and update live speed. Two Timers (one for ride time and auto-pause, one watching for lost GPS)
 * and the XMPP threads run off the main thread and hand UI work to mHandler. The ride-group
 * feature logs in to an XMPP server, creates or joins a multi-user chat room, and swaps rider
 * positions as "lat,lng" messages, which reach the map through the RideMapCenter singleton.
 */
package com.talnovik.panobike;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.google.android.gms.maps.model.LatLng;
import com.belrenor.ble.BleConst;
import com.belrenor.ble.BleWrapper;
import com.belrenor.ui.WarningUtil;
import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilTime;
import com.talnovik.panobike.data.SpdCadSensorData;
import com.talnovik.panobike.dialogfragment.DFBase;
import com.talnovik.panobike.dialogfragment.DFHistoryDetail;
import com.talnovik.panobike.dialogfragment.DFShareToFacebook;
import com.talnovik.panobike.fragment.FragmentAccessories;
import com.talnovik.panobike.fragment.FragmentRideGroup;
import com.talnovik.panobike.fragment.FragmentRideGroupDetail;
import com.talnovik.panobike.fragment.FragmentHistory;
import com.talnovik.panobike.fragment.FragmentSetting;
import com.talnovik.panobike.fragment.FragmentStartRide;
import com.talnovik.panobike.fragment.FragmentTutorial;
import com.talnovik.panobike.map.BaiduLocationManager;
import com.talnovik.panobike.map.GoogleLocationManager;
import com.talnovik.panobike.map.MapConst;
import com.talnovik.panobike.map.PanoLocationListener;
import com.talnovik.panobike.map.PanoLocationManager;
import com.talnovik.panobike.ui.DlgRenameRide;
import com.talnovik.panobike.ui.Drawer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Implements the location listener and three Bluetooth wrapper callbacks. The wrapper and
 * RideMapCenter are process-wide singletons: onCreate creates each one only if it is absent, then
 * registers this activity with it.
 */
public class ActivityMain extends ActivityPanobike
		implements PanoLocationListener, BleWrapper.OnBleWrapperStateListener, BleWrapper.OnBleDeviceStateListener, BleWrapper.OnBCCommandListener
{
	/**
	 * Tags under which each fragment is added. After recreation, onCreate finds the restored
	 * fragments by these same strings, so an add and its lookup must use the same value.
	 */
	public static final String TAG_FRAGMENT_START_RIDE = "Fragment Sart Ride";
	public static final String TAG_FRAGMENT_HISTORY = "Fragment History";
	public static final String TAG_FRAGMENT_ACCESSORIES = "Fragment Accessories";
	public static final String TAG_FRAGMENT_SETTING = "Fragment Setting";
	public static final String TAG_FRAGMENT_TUTORIAL = "Fragment Tutorial";
	public static final String TAG_FRAGMENT_GROUP_RIDE = "Fragment Group Ride";
	
	private static final int INTENT_REQUEST_SELECT_DEVICE = 100;
	/**
	 * At start-up, a fix counts as steady only if its speed differs from the previous fix's speed
	 * by at most this many km/h, in either direction.
	 */
	public static final double SPEED_DIFFERENCE_QUALIFY_AT_START = 10.0;
	/**
	 * Three steady fixes in a row are needed before speed is used, and the check applies only
	 * while the fix count since location was enabled is at most 20.
	 */
	private static final int NUM_QUALIFIED_LOCATION_AT_START = 3;
	private static final int NUM_UNSTABLE_LOCATION_AT_START = 20;
	/**
	 * How many readings in a row a CSC speed or cadence value may be rejected as out of range and
	 * replaced by the last accepted one.
	 */
	private static final int CSC_OUT_OF_RANGE_COUNT = 3;
	/**
	 * A what-code for mHandler. It sits among the tuning values but is dispatched like the message
	 * codes below.
	 */
	private static final int GPS_SIGNAL_NO_UPDATE = 20;
	/**
	 * Number of orientation samples averaged into one grade update.
	 */
	private static final int ANGLE_ELEVATION_LOWER_DOWN_REFRESH_FACTOR = 20;
	/**
	 * Seconds at zero speed, counted once per ride-time tick, before recording switches to
	 * AUTO_PAUSE.
	 */
	private static final int AUTO_PAUSE_QUALIFICATION = 4;

	/**
	 * Size passed to the recent-value averager that smooths GPS speed.
	 */
	private static final int    NUM_GPS_SPEED_AVERAGE = 5;

	// The ride-group server's host is a setting; by default this machine.
	private static final String XMPP_HOST = System.getProperty("panobike.xmpp.host", "localhost");
	private static final int XMPP_PORT = 5222;
	private static final String XMPP_SERVICE_NAME = "chat-server.example";
	private static final String XMPP_LOGIN_PASSWORD = "<XMPP_PASSWORD>";
	/**
	 * Room addresses are the room name plus this suffix, which places rooms on the conference
	 * service of the host.
	 */
	private static final String XMPP_MULTI_USER_CHAT_ROOM_POSTFIX = "@conference."+XMPP_HOST;
	private static final String XMPP_MSG_DESTINATION_USER = "groupuser00" + "@"+XMPP_HOST;
	/**
	 * Reply timeout in milliseconds, set globally on SmackConfiguration before each login.
	 */
	private static final int XMPP_PACKET_REPLY_TIMEOUT = 3000;

	/**
	 * What-codes handled by mHandler. Each must be distinct because handleMessage switches on
	 * them.
	 */
	private static final int UPDATE_RIDE_TIME = 10;
	private static final int MOVE_MAP_TO_FIRST_LOCATION = 22;
	private static final int SET_MAP_ORIENTATION_TO_NORTH = 21;
	private static final int SHOW_RIDE_START_ADDRESS = 24;
	private static final int FAIL_GETTING_RIDE_START_ADDRESS = 25;
	private static final int UPDATE_RIDE_CONTROL_FOR_AUTO_PAUSE = 27;		
	private static final int SUCCEED_LOGIN_XMPP_SERVER = 30;
	private static final int FAIL_LOGIN_XMPP_SERVER = 31;
	private static final int RECEIVE_XMPP_MSG = 32;
	private static final int FAIL_CREATE_MULTI_USER_CHAT = 33;
	private static final int SHOW_DLG_CREATE_OR_JOIN_RIDE_GROUP = 34;
	private static final int MULTI_USER_CHAT_INVITATION_REJECTED = 35;
	private static final int SUCCEED_JOIN_MULTI_USER_CHAT = 36;
	private static final int FAIL_JOIN_MULTI_USER_CHAT = 37;
	private static final int SHOW_DLG_JOIN_MULTI_USER_CHAT = 38;
	private static final int SHOW_DLG_CHOOSE_RIDE_GROUP_TO_SEND_INVITATION = 39;
	
	/**
	 * Bundle keys for data carried from the XMPP listener threads to mHandler. String constants
	 * are interned, so INVITATION_REJECTED_REASON, RIDE_GROUP_MEMBER_NAME and XMPP_SERVICE_NAME
	 * are also single shared objects that the listeners use as locks.
	 */
	private static final String INVITATION_REJECTED_INVITEE = "invitation rejected invitee";
	private static final String INVITATION_REJECTED_REASON = "invitation rejected reson";
	private static final String RIDE_GROUP_MEMBER_NAME = "ride group member name";
	private static final String RIDE_GROUP_MEMBER_LOCATION_LAT = "ride group member location lat";
	private static final String RIDE_GROUP_MEMBER_LOCATION_LNG = "ride group member location lng";
	
	public ActionBar mActionBar;

	private SharedPrefWrapper mPrefWrapper;

	private BleWrapper mBleWrapper;
	/**
	 * Bitmaps owned by this activity. Each setter recycles the previous bitmap first, and
	 * onDestroy recycles both.
	 */
	private Bitmap mBmpRideDataDetailScreenshot;
	private Bitmap mBmpRideRouteScreenshot;

	private SensorManager mSensorMgr;
	/**
	 * Latest accelerometer and magnetometer readings. Both must be present before an orientation
	 * can be computed.
	 */
	private float[] mfArrAccSensorValues;
	private float[] mfArrMagSensorValues;
	/**
	 * Count and sum of grade samples, reset in onResume. Every 20 samples, their average is handed
	 * to App.
	 */
	private int miAngleElevationRefreshCount;
	private int miAngleElevationAccumulator;

	private App mApp;

	public Drawer mDrawer;

	public FragmentStartRide mFragmentStartRide;
	private FragmentHistory mFragmentHistory;
	private FragmentSetting mFragmentSetting;
	private FragmentTutorial mFragmentTutorial;
	private FragmentRideGroup mFragmentGroupRide;
	private FragmentRideGroupDetail mFragmentRideGroupDetail;
	private FragmentAccessories mFragmentAccessories;

	private PanoLocationManager mLocationManager;
	/**
	 * Position of the previous fix, with -1 meaning none yet. Distance is measured from this
	 * point.
	 */
	private double mPreLocationLat = -1;
	private double mPreLocationLng = -1;
	/**
	 * Previous fix's speed and the fix counters that feed the start-up stability check.
	 * enableLocationFunction zeroes all three.
	 */
	private double mdPreviousSpeed;
	private int miCountLocation;
	private int miCountQualifiedLocation;	

	public double mdCurrentLat;
	public double mdCurrentLng;

	/**
	 * Latest raw crank and wheel rates from the CSC sensor. The filters below turn them into
	 * cadence and speed.
	 */
	private double mdCrankSpeed;
	private double mdWheelSpeed;

	private int miPositionRideDataToChangeTitle;

	private String mStrDebug;

	/**
	 * The ride-time timer ticks every second while recording. The GPS check timer ticks every 5 s
	 * from the first fix on.
	 */
	private Timer  mTimerCountRideTime;
	private TimerTask mTimerTaskCountRideTime;
	private Timer  mTimerCheckGpsSignal;
	private TimerTask mTimerTaskCheckGpsSignal;

	public App.LOGIN_WEBSITE mLoginWebsite = App.LOGIN_WEBSITE.NONE;
	public WeiboLoginButton mWeiboLoginButton;
	private long mLastSyncTimestamp = 0L;

	/**
	 * XMPP state, written by background threads and read on the main thread: the connection, the
	 * room this rider created or joined, and listener objects that are kept so the same instances
	 * can be removed again.
	 */
	private XMPPConnection   mXmppConn;
	private MultiUserChat  mMuc;
	private PacketListener mXmppOneToOnePacketListener;
	private PacketListener mXmppMultiUserChatPacketListener;
	private InvitationRejectionListener  mXmppMultiUserChatInvitationRejectionListener;
	private InvitationListener mXmppMultiUserChatInvitationListener;
	private Connection mXmppMultiUserChatInvitationConn;
	private String  msXmppUsername;
	/**
	 * Set while a received invitation awaits an answer. Invitations that arrive in the meantime
	 * are ignored.
	 */
	private boolean  mbIsProcessingRideGroupInvitation = false;
	/**
	 * Details of the invitation being answered, stored by the invitation listener for
	 * answerMultiUserChatInvitation.
	 */
	private String  msXmppMultiUserChatInvitationRoom;
	private String  msXmppMultiUserChatInvitationInviter;
	private String  msXmppMultiUserChatInvitationPassword;
	
	private MapConst.MapSDK  mCurrentMapSDK;
	private boolean  mIsDayMode;
	private int mRideUI01;
	private int mRideUI02;

	/**
	 * Fragment currently shown. showFragment hides it before showing the next one.
	 */
	private Fragment mCurrentMainFragment = null;
	private FragmentManager mFragmentMgr;

	/**
	 * Partial wake lock, taken in onCreate and released in onDestroy, so the CPU keeps running for
	 * the life of the activity.
	 */
	private PowerManager.WakeLock mPowerMgrWakeLock;

	/**
	 * First fix after launch. The map is moved here 3 s after it arrives.
	 */
	private double mdRideFirstLat;
	private double mdRideFirstLng;

	/**
	 * Becomes true 5 s after the first fix. Until then, fixes only position the map, and each
	 * onResume enables location again.
	 */
	public boolean mbAutoLocationUpdateAtLaunchIsDone;
	/**
	 * False until the first recorded fix sets the route start. resetRideData clears it again.
	 */
	public  boolean mbAutoLocationUpdateAtStartRecordingIsDone;
	/**
	 * False until the first CSC packet after a reset, so that packet's wheel count is not added to
	 * distance.
	 */
	private boolean mIsCscDataInit = false;

	public boolean  mbMapNavigationIsOn = true;
	public int  miMapType = 0;
	public boolean mbMapSetToDefaultZoomLevelSuccessfully = false;
	private boolean mEnableAutoPause;
	/**
	 * Seconds at zero speed so far. The ride-time timer updates it under the activity lock;
	 * resuming from auto-pause or turning auto-pause off resets it.
	 */
	public  int miCountSecondForAutoPause;
	/**
	 * Kept current by ReceiverScreenOnOff. Recorded fixes skip the route redraw while the screen
	 * is off.
	 */
	private boolean  mbIsScreenOn = true;
	public LinearLayout mLinLayCoverForFadeInFadeOut;
	public int miStatusBarHeight;

	public  double mMapCameraLat = -1;
	public  double mMapCameraLng = -1;
	public  float  mfMapBearing = 0;
	public  float mfMapZoom = 16;
	public int miIndexMapPageInUse;

	private RideMapCenter mMapCenter;

	private ReceiverScreenOnOff mReceiverScreenOnOff;

	private double mLastCscSpeed = 0.0;
	private int mLastCscCadence = 0;

	/**
	 * Rejections still allowed in a row for speed and for cadence. Each count goes back to 3
	 * whenever a value is accepted.
	 */
	private int mbCscSpeedOutOfRangeCount = CSC_OUT_OF_RANGE_COUNT;
	private int mbCscCadenceOutOfRangeCount = CSC_OUT_OF_RANGE_COUNT;
	
	private AverageRecentValue  mGpsSpeedRecentAverage;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.activity_main);
		UtilDBG.d("[DBG] ActivityMain > onCreate()."); 
		// Initialised before initLocationManager, further down, may create a BaiduLocationManager.
		SDKInitializer.initialize(getApplicationContext());

		// Settings load first, because mCurrentMapSDK decides which location manager is built
		// later.
		initSharedPrefWrapper();

		// The singletons outlive activity recreation, so each is created only when absent.
		mMapCenter = RideMapCenter.getInstance();
		if(mMapCenter == null)
		{
			RideMapCenter.initInstance();
			mMapCenter = RideMapCenter.getInstance();
		}

		mBleWrapper = BleWrapper.getInstance();
		if(mBleWrapper == null)
		{
			BleWrapper.initInstance(getApplicationContext());
			mBleWrapper = BleWrapper.getInstance();
		}
		// Registers for wrapper state, where FINISHED ends the activity, and for device state
		// callbacks.
		mBleWrapper.setBleWrapperStateListener(this);
		mBleWrapper.addBleDeviceStateListener(this);
		mBleWrapper.setActivity(this);

		// Keeps the screen on while this window shows; the wake lock below also keeps the CPU
		// running.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mActionBar = getActionBar();							
		mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg2));
		mActionBar.setDisplayShowTitleEnabled(false);	
		// Only portrait enables the home button that opens the drawer.
		setHomeButtonStatusForDrawer(getResources().getConfiguration().orientation);					
		mActionBar.hide();

		mLinLayCoverForFadeInFadeOut = (LinearLayout)(findViewById(R.id.linLayCoverForFadeInFadeOut));

		mFragmentMgr = getSupportFragmentManager();
		// A fresh start creates and adds the fragments. After recreation the fragment manager has
		// restored them, so they are only looked up by tag, and the ride screen shows again. The
		// app, its database and the XMPP listeners are set up either way.
		if(savedInstanceState == null)
		{
			initAllFragments();			
		}
		else
		{
			mFragmentStartRide = (FragmentStartRide) mFragmentMgr.findFragmentByTag(TAG_FRAGMENT_START_RIDE);
			mFragmentHistory = (FragmentHistory) mFragmentMgr.findFragmentByTag(TAG_FRAGMENT_HISTORY);
			mFragmentSetting = (FragmentSetting) mFragmentMgr.findFragmentByTag(TAG_FRAGMENT_SETTING);
			mFragmentTutorial = (FragmentTutorial) mFragmentMgr.findFragmentByTag(TAG_FRAGMENT_TUTORIAL);
			mFragmentGroupRide = (FragmentRideGroup) mFragmentMgr.findFragmentByTag(TAG_FRAGMENT_GROUP_RIDE);
			mFragmentAccessories = (FragmentAccessories) mFragmentMgr.findFragmentByTag(TAG_FRAGMENT_ACCESSORIES);
			// After recreation the ride screen is shown again, whichever screen was visible
			// before.
			mFragmentMgr.beginTransaction()
				.show(mFragmentStartRide)
				.hide(mFragmentHistory)
				.hide(mFragmentAccessories)
				.hide(mFragmentSetting)
				.hide(mFragmentTutorial)
				.hide(mFragmentGroupRide)
				.commit();
			mCurrentMainFragment = mFragmentStartRide;
		}
		// The app receives the history fragment only after the fragment has been created or found
		// above.
		mApp = (App)getApplication();		
		mApp.initDatabase();
		mApp.setActivityMainAndFragmentHistory(this, mFragmentHistory);
		mApp.readRideDataHistory();
		mApp.readRideGroup();

		// Runs on a Smack thread for each one-to-one chat message. Only the exact decline text
		// sent by answerMultiUserChatInvitation becomes a rejection toast on the main thread.
		mXmppOneToOnePacketListener = new PacketListener()
		{
			public void processPacket(Packet packet)
			{
				synchronized (INVITATION_REJECTED_REASON)
				{				
					org.jivesoftware.smack.packet.Message xmppMsg = (org.jivesoftware.smack.packet.Message) packet;
					String sMsg = xmppMsg.getBody();
					if("Decline your invitation.".equals(sMsg))
					{					
						Bundle b = new Bundle();
						b.putString(INVITATION_REJECTED_INVITEE, xmppMsg.getFrom());
						b.putString(INVITATION_REJECTED_REASON, sMsg);
						Message msg = Message.obtain(mHandler, MULTI_USER_CHAT_INVITATION_REJECTED);
						msg.setData(b);
						msg.sendToTarget();
					}
				}
			}		
		};

		// Receives room messages on a Smack thread. The sender is the part of the from-address
		// after its last '/', and this rider's own echoes are skipped. A body such as
		// "25.03,121.56" is split at its first comma into latitude 25.03 and longitude 121.56. A
		// null body, a missing comma or a non-number is dropped silently.
		mXmppMultiUserChatPacketListener = new PacketListener()
		{
			public void processPacket(Packet packet)
			{
				synchronized (RIDE_GROUP_MEMBER_NAME)
				{
					org.jivesoftware.smack.packet.Message xmppMsg = (org.jivesoftware.smack.packet.Message) packet;
					String sAddress = xmppMsg.getFrom();
					String sRideGroupMemberName = sAddress.substring(sAddress.lastIndexOf("/") + 1);
					
					if(!sRideGroupMemberName.equals(msXmppUsername))
					{
						String sXmppMsg = xmppMsg.getBody();
						if(sXmppMsg == null)
							return;
						int iSeparatorPosition = sXmppMsg.indexOf(",");
						if(iSeparatorPosition < 0)
							return;

						double dMemberLat;
						double dMemberLng;
						try
						{
							dMemberLat = Double.parseDouble(sXmppMsg.substring(0, iSeparatorPosition));
							dMemberLng = Double.parseDouble(sXmppMsg.substring(iSeparatorPosition + 1));
						}
						catch(NumberFormatException e)
						{
							return;
						}
				
						Bundle b = new Bundle();
						b.putString(RIDE_GROUP_MEMBER_NAME, sRideGroupMemberName);
						b.putDouble(RIDE_GROUP_MEMBER_LOCATION_LAT, dMemberLat);
						b.putDouble(RIDE_GROUP_MEMBER_LOCATION_LNG, dMemberLng);
						Message msg = Message.obtain(mHandler, RECEIVE_XMPP_MSG);
						msg.setData(b);
						msg.sendToTarget();
					}
				}
			}		
		};

		// Called when an invitee declines through the room protocol. It leads to the same toast as
		// the chat-message decline handled above.
		mXmppMultiUserChatInvitationRejectionListener = new InvitationRejectionListener()
		{
			@Override
			public void invitationDeclined(String invitee, String reason)
			{
				synchronized (INVITATION_REJECTED_REASON)
				{								
					Bundle b = new Bundle();
					b.putString(INVITATION_REJECTED_INVITEE, invitee);
					b.putString(INVITATION_REJECTED_REASON, reason);
					Message msg = Message.obtain(mHandler, MULTI_USER_CHAT_INVITATION_REJECTED);
					msg.setData(b);
					msg.sendToTarget();
				}			
			}			
		};

		// Stores an invitation only while none is pending, then asks the main thread to show the
		// join dialog. The flag is cleared only once the answer thread has finished.
		mXmppMultiUserChatInvitationListener = new InvitationListener()
		{
			public void invitationReceived(Connection conn, String room, String inviter, String reason, String password, org.jivesoftware.smack.packet.Message message)
			{
				synchronized (XMPP_SERVICE_NAME)
				{
					if(!mbIsProcessingRideGroupInvitation)
					{
						mbIsProcessingRideGroupInvitation = true;
						mXmppMultiUserChatInvitationConn = conn;
						msXmppMultiUserChatInvitationRoom = room;
						msXmppMultiUserChatInvitationInviter = inviter;
						msXmppMultiUserChatInvitationPassword = password;
						Message msg = Message.obtain(mHandler, SHOW_DLG_JOIN_MULTI_USER_CHAT);
						msg.sendToTarget();
					}
				}
			}
		};

		mDrawer = new Drawer(this, mLinLayCoverForFadeInFadeOut);
		mDrawer.init();

		// Builds the Google or Baidu manager according to the saved setting. Updates start later,
		// from onResume.
		initLocationManager();

		// A null NetworkInfo (no active network) also throws inside the try, so having no network
		// and having an unconnected one both show the notice.
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();	
		try
		{
			if(!netInfo.isConnected())
				throw new Exception();	
		}		
		catch(Exception e)
		{			
			AlertDialog.Builder altDlg = new AlertDialog.Builder(this);
			altDlg.setTitle(R.string.information);
			altDlg.setMessage(R.string.alert_msg_connecting_to_internet);
			altDlg.setIcon(android.R.drawable.ic_dialog_info);
			altDlg.setPositiveButton(R.string.button_ok, null);
			altDlg.show();						
		}	

		// Sensor listeners are registered in onResume. The value arrays start null, so no
		// orientation is computed until both sensors have reported.
		mSensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mfArrAccSensorValues = null;
		mfArrMagSensorValues = null;

		// Every launch starts with a stopped, zeroed ride. Setting mlGpsTimeSliceStart to 0 makes
		// the next fix open a new GPS time slice.
		mApp.getCurrentRideViewData().resetAll();
		mApp.initSpeed();
		mApp.resetDistance();
		mApp.resetRideTime();
		mApp.setRecordingStatus(App.RIDE_RECORDING_STATUS.STOP);
		mApp.resetHeartRate();
		mApp.resetCadence();
		mApp.mlGpsTimeSliceStart = 0;
		mApp.mbShowAltitude = true;
		mApp.mbAutoPause = true;
		mApp.setCurrentAltitude(0);
		mApp.resetMaxMinAltitude();
		mApp.setRideDataHistoryIsSaving(false);		
		mApp.setTripTitle("");

		mGpsSpeedRecentAverage = new AverageRecentValue(NUM_GPS_SPEED_AVERAGE, false);
		mbAutoLocationUpdateAtLaunchIsDone = false;

		PowerManager powerMgr = (PowerManager) getSystemService(POWER_SERVICE);
		
		// Acquired here and held until onDestroy releases it.
		mPowerMgrWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "panobike wake lock");
		mPowerMgrWakeLock.acquire();

		// Listens for screen on and off; the receiver is unregistered in onDestroy.
		IntentFilter itFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		itFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiverScreenOnOff = new ReceiverScreenOnOff();
		registerReceiver(mReceiverScreenOnOff, itFilter);

		UtilDBG.d("[DBG] onCreate - isFirstLaunchFinish = " + mApp.isFirstLaunchFinish());
		// On the first launch only, restores saved sensor and trip data, then marks that launch as
		// done.
		if(!mApp.isFirstLaunchFinish())
		{
			mApp.startRestoreBleSensorData();
			mApp.startRestoreTripData();
			mApp.finishFirstLaunch();
		}
		
		// The GPS notice shows on every launch until the rider has tapped it once.
		if(!mPrefWrapper.isReadGpsRemoveNotify())
		{
			showGpsRemoveNotify();
		}
	}

	/**
	 * Adds all six fragments to one container under their tags and hides all but the ride screen.
	 * Switching screens is then a hide and show, not a replace, so each fragment keeps its state.
	 */
	private void initAllFragments()
	{
		mFragmentStartRide = new FragmentStartRide();
		mFragmentHistory = new FragmentHistory();
		mFragmentSetting = new FragmentSetting();
		mFragmentTutorial = new FragmentTutorial();
		mFragmentGroupRide = new FragmentRideGroup();
		mFragmentAccessories = new FragmentAccessories();

		mFragmentMgr.beginTransaction()
			.add(R.id.frameLayFragmentContainer, mFragmentStartRide, TAG_FRAGMENT_START_RIDE)
			.add(R.id.frameLayFragmentContainer, mFragmentHistory, TAG_FRAGMENT_HISTORY)
			.add(R.id.frameLayFragmentContainer, mFragmentAccessories, TAG_FRAGMENT_ACCESSORIES)
			.add(R.id.frameLayFragmentContainer, mFragmentSetting, TAG_FRAGMENT_SETTING)
			.add(R.id.frameLayFragmentContainer, mFragmentTutorial, TAG_FRAGMENT_TUTORIAL)
			.add(R.id.frameLayFragmentContainer, mFragmentGroupRide, TAG_FRAGMENT_GROUP_RIDE)
			.hide(mFragmentHistory)
			.hide(mFragmentAccessories)
			.hide(mFragmentSetting)
			.hide(mFragmentTutorial)
			.hide(mFragmentGroupRide)
			.commit();
		mCurrentMainFragment = mFragmentStartRide;
	}
	
	/**
	 * Lays the notice panel over the root layout. A tap removes it and records it as read, so
	 * onCreate stops showing it.
	 */
	private void showGpsRemoveNotify()
	{
		final FrameLayout rootView = (FrameLayout) findViewById(R.id.layout_root);
		View view = LayoutInflater.from(this).inflate(R.layout.gps_remove_notify_panel, null);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				rootView.removeView(view);
				mPrefWrapper.readGpsRemoveNotify();
			}
		});

		rootView.addView(view);
	}
	
	/**
	 * Copies the saved settings into fields. The setters below update both the field and the
	 * stored preference.
	 */
	private void initSharedPrefWrapper()
	{	
		mPrefWrapper = SharedPrefWrapper.newInstance(this);
		mLastSyncTimestamp = mPrefWrapper.getLastSyncTimeStamp();
		mEnableAutoPause = mPrefWrapper.isAutoPauseEnabled();
		mIsDayMode = mPrefWrapper.isDayMode();
		mRideUI01 = mPrefWrapper.getRideUIType01();
		mRideUI02 = mPrefWrapper.getRideUIType02();
		mCurrentMapSDK = MapConst.MapSDK.valueOf(mPrefWrapper.getMapType());
	}
	/**
	 * Stores the current Unix time as the last sync time, both in memory and in preferences.
	 */
	public void updateLastSyncTimestamp()
	{
		mLastSyncTimestamp = UtilTime.currentUnixTime();
		mPrefWrapper.updateLastSyncTimestamp(mLastSyncTimestamp);
	}
	public long getLastSyncTimestamp()
	{
		return mLastSyncTimestamp;
	}

	/**
	 * Flips between day and night mode and saves the new value.
	 */
	public void updateDayNightMode()
	{
		mIsDayMode = !mIsDayMode;
		mPrefWrapper.updateDayNightMode(mIsDayMode);		
	}

	public boolean isDayMode()
	{
		return mIsDayMode;
	}
	
	/**
	 * Saves the two ride-screen style choices, then has the ride fragment rebuild its pages with
	 * them.
	 */
	public void saveRideUIStyle(int type01, int type02)
	{
		mRideUI01 = type01;
		mRideUI02 = type02;
		mPrefWrapper.saveRideUIStyle(type01, type02);
		
		mFragmentStartRide.refreshStartRideFragments();
	}
	
	public int getRideUI01()
	{
		return mRideUI01;
	}	
	public int getRideUI02()
	{
		return mRideUI02;
	}
	
	/**
	 * Changing the SDK also swaps the location manager. The old one is released, and a new one is
	 * built and restarted with the start-up speed check reset. If no manager exists yet, location
	 * is left untouched.
	 */
	public void changeMapSDK(MapConst.MapSDK sdk)
	{
		mCurrentMapSDK = sdk;
		mPrefWrapper.saveMapType(sdk.getValue());
	
		mFragmentStartRide.changeMapSDK();
		
		if(mLocationManager != null)
		{
			mLocationManager.release();
			initLocationManager();
			enableLocationFunction();
		}
	}
	public MapConst.MapSDK getCurrentMapSDK()
	{
		return mCurrentMapSDK;
	}
	
	public void notifyDrawerUpdate()
	{
		if(mDrawer!=null)
			mDrawer.notifyDataUpdated();
	}
	
	/**
	 * Any SDK other than GOOGLE gets the Baidu manager. This activity is the listener either way.
	 */
	private void initLocationManager()
	{
		if(mCurrentMapSDK == MapConst.MapSDK.GOOGLE)
		{
			mLocationManager = new GoogleLocationManager(this);
		}
		else
		{
			mLocationManager = new BaiduLocationManager(this);
		}
		
		mLocationManager.setLocationListener(this);		
	}

	/**
	 * These map-facing methods pass straight through to the shared RideMapCenter, which forwards
	 * to the registered map listeners.
	 */
	public void addOnRideMapListener(RideMapCenter.OnRideMapListener listener)
	{
		mMapCenter.addOnRideMapListener(listener);	
	}
	public void releaseOnRideMapListener(RideMapCenter.OnRideMapListener listener)
	{
		mMapCenter.releaseOnRideMapListener(listener);		
	}
	private void releaseRideMapCenter()
	{
		mMapCenter.releaseAll();
	}
	
	public void notifyRestoreMapStatus()
	{
		mMapCenter.notifyRestoreMapStatus();
	}
	private void notifyRouteEnd()
	{
		mMapCenter.notifyRouteEnd();
	}
	private void notifyRouteClear()
	{
		mMapCenter.notifyRouteClear();
	}
	private void notifyMapNavigationStatusUpdated()
	{
		mMapCenter.notifyMapNavigationStatusUpdated();
	}
	private void notifyLocationAndRouteUpdated()
	{
		mMapCenter.notifyLocationAndRouteUpdated();		
	}
	private void notifyMapRotateInDegree(double dDegree)
	{
		mMapCenter.notifyMapRotateInDegree(dDegree);
	}
	private void notifyMapLocationUpdated(double dLat, double dLng, boolean useDefaultZoom)
	{
		mMapCenter.notifyMapLocationUpdated(dLat, dLng, useDefaultZoom);
	}
	private void notifyRouteStartPointSet(double dRideStartLat, double dRideStartLng)
	{
		mMapCenter.notifyRouteStartPointSet(dRideStartLat, dRideStartLng);
	}
	
	private void notifyPrepareRideGroupMemberList()
	{
		mMapCenter.notifyPrepareRideGroupMemberList();
	}
	
	private void notifyRideGroupMemberLocationUpdated(String sMemberName, double dLat, double dLng)
	{
		mMapCenter.notifyRideGroupMemberLocationUpdated(sMemberName, dLat, dLng);
	}

	/*** Override ***/
	@Override
	protected void onStart()
	{
		UtilDBG.d("ActivityMain > onStart().");
		super.onStart();
		// Lets the BLE wrapper resume each time the activity becomes visible.
		if (mBleWrapper != null)
		{
			mBleWrapper.onActivityResume();
		}
	}

	@Override
	protected void onResume()
	{
		UtilDBG.d("ActivityMain > onResume().");
		super.onResume();
		// Until launch positioning is done, each resume enables location again, with zeroed
		// start-up counters and a 3 s delay. After that, updates are left running.
		if(!mbAutoLocationUpdateAtLaunchIsDone)
		{
			enableLocationFunction();	
		}
		

		// Both sensors feed one listener, which onPause unregisters, so orientation stops in the
		// background. The grade counters restart from zero.
		Sensor accSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorMgr.registerListener(sensorEventListener, accSensor, SensorManager.SENSOR_DELAY_NORMAL);
		Sensor magSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mSensorMgr.registerListener(sensorEventListener, magSensor, SensorManager.SENSOR_DELAY_NORMAL);
		miAngleElevationRefreshCount = 0;
		miAngleElevationAccumulator = 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
				// Disables the home button while the drawer opens.
				getActionBar().setHomeButtonEnabled(false);
				mDrawer.open();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Back closes the drawer first, then the group members screen, and only then asks whether
		// to exit.
		if (mDrawer.isOpen())
		{
			mDrawer.close();
		}
		else if (mFragmentRideGroupDetail != null)
		{
			backToRideGroup();
		}
		else
		{			
			AlertDialog.Builder altDlg = new AlertDialog.Builder(this);
			altDlg.setTitle(R.string.warning);
			altDlg.setMessage(R.string.alert_msg_exit_app);
			altDlg.setIcon(android.R.drawable.ic_dialog_info);
			altDlg.setCancelable(false);	 
			// Yes only releases the BLE wrapper. The activity finishes in onBleWrapperStateChanged
			// when the wrapper reports FINISHED.
			altDlg.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()  {
	            public void onClick(DialogInterface dialog, int which)
	            {		
	            	mBleWrapper.releaseAll();
	            }
	        });
			altDlg.setNegativeButton(R.string.button_cancel, null);
			altDlg.show();										
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The BLE wrapper sees every result first, for its Bluetooth request. The result then also
		// goes to the login in progress, Facebook or Weibo, as chosen by mLoginWebsite.
		if (mBleWrapper != null)
		{
			int iReturn = mBleWrapper.onActivityResult(requestCode,
					resultCode, data);
			if (iReturn == BleConst.REQUEST_RESULT_USER_CANCEL)
			{
				UtilDBG.i("BT request, user press cancel");
			}
			else if (iReturn == BleConst.REQUEST_RESULT_USER_OK)
			{
				UtilDBG.i("BT request, user press OK");
			}
		}				
		switch(mLoginWebsite)
		{
			case FACEBOOK:
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
				break;
				
			case WEIBO:
				mWeiboLoginButton.onActivityResult(requestCode, resultCode, data);
				break;
				
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		UtilDBG.d("ActivityMain > onConfigurationChanged().");
		mDrawer.updateDrawerListViewText();	
		updateActionBarTitle();
		
		// Detaching and re-adding every fragment forces their views to be rebuilt for the new
		// configuration.
		mFragmentMgr.beginTransaction()
		.detach(mFragmentStartRide)
		.detach(mFragmentHistory)
		.detach(mFragmentAccessories)
		.detach(mFragmentSetting)
		.detach(mFragmentTutorial)
		.detach(mFragmentGroupRide)
		.commitAllowingStateLoss();
		
		// The detaches must finish before the same fragments are added again in the next
		// transaction.
		mFragmentMgr.executePendingTransactions();
		
		// Both commits allow state loss, so they do not throw if the activity state has already
		// been saved.
		mFragmentMgr.beginTransaction()
		.add(R.id.frameLayFragmentContainer, mFragmentStartRide, TAG_FRAGMENT_START_RIDE)
		.add(R.id.frameLayFragmentContainer, mFragmentHistory, TAG_FRAGMENT_HISTORY)
		.add(R.id.frameLayFragmentContainer, mFragmentAccessories, TAG_FRAGMENT_ACCESSORIES)
		.add(R.id.frameLayFragmentContainer, mFragmentSetting, TAG_FRAGMENT_SETTING)
		.add(R.id.frameLayFragmentContainer, mFragmentTutorial, TAG_FRAGMENT_TUTORIAL)
		.add(R.id.frameLayFragmentContainer, mFragmentGroupRide, TAG_FRAGMENT_GROUP_RIDE)
		.attach(mFragmentStartRide)
		.attach(mFragmentHistory)
		.attach(mFragmentAccessories)
		.attach(mFragmentSetting)
		.attach(mFragmentTutorial)
		.attach(mFragmentGroupRide)
		.commitAllowingStateLoss();		
	}

	@Override
	protected void onPause()
	{
		UtilDBG.d("ActivityMain > onPause().");
		super.onPause();
		// Only orientation stops here. Location updates and timers keep running in the background.
		mSensorMgr.unregisterListener(sensorEventListener);		
	}

	@Override
	protected void onDestroy()
	{
		UtilDBG.d("ActivityMain > onDestroy().");
		// Teardown order: XMPP and location stop, an unfinished ride is saved, app data is saved,
		// timers stop, and the map centre, wake lock and ride data centre are released before the
		// database closes last.
		mBleWrapper.removeBleDeviceStateListener(this);
		unregisterReceiver(mReceiverScreenOnOff);
		disconnectXmppServer();
		disableLocationUpdate();
		// A ride that is still recording or auto-paused is stopped and saved rather than lost.
		if(mApp.getRecordingStatus() != App.RIDE_RECORDING_STATUS.STOP)
			stopRecordAndSaveThisRideAndResetRideData();
		UtilDBG.d("ActivityMain > onDestroy() > saveAppData().");
		mApp.saveAppData();
		stopTimerCountRideTime();
		stopTimerCheckGpsSignal();
		
		releaseRideMapCenter();
		
		mPowerMgrWakeLock.release();
		mApp.releaseRideDataCenter();

		mApp.closeDatabase();
		recycleBitmap();
		
		super.onDestroy();		
	}

	private boolean isCSCSensorDisconnected()
	{
		return !mBleWrapper.isDeviceCSCReady();
	}

	/**
	 * Recycles the previous detail bitmap, then allocates an ARGB_8888 bitmap the size of the
	 * view. With a null view the field stays null.
	 */
	public void setDetailScreenShot(View view)
	{
		recycleDetailScreenShot();
		if(view != null)
		{
			mBmpRideDataDetailScreenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		}
	}
	
	public Bitmap getDetailScreenShot()
	{
		return mBmpRideDataDetailScreenshot;
	}
	
	/**
	 * Inserts the detail bitmap into the media store, named with the app name and the current time
	 * in milliseconds, then shares its content URI through a chooser. The detail bitmap must be
	 * set first.
	 */
	public void shareMyRideData()
	{	
		Date date = new Date();
		String fileName = getString(R.string.app_name) + "_" + String.valueOf(date.getTime());	
		String pathofImage = MediaStore.Images.Media.insertImage(getContentResolver(), mBmpRideDataDetailScreenshot, fileName, null);
		Uri imageUri = Uri.parse(pathofImage);

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, "");
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		shareIntent.setType("image/jpeg");

		// Always show a list of the applications.
		startActivity(Intent.createChooser(shareIntent, "Share your ride by"));
	}
	
	/**
	 * Works like setDetailScreenShot, but for the route bitmap.
	 */
	public void setRouteScreenShot(View view)
	{
		recycleRouteScreenShot();
		if(view != null)
		{
			mBmpRideRouteScreenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		}
	}

	public Bitmap getRouteScreenShot()
	{
		return mBmpRideRouteScreenshot;
	}
	
	/**
	 * Recycling frees the pixels at once, and the field is set to null so the recycled bitmap is
	 * never handed out again.
	 */
	private void recycleDetailScreenShot()
	{
		if(mBmpRideDataDetailScreenshot != null)
		{
			mBmpRideDataDetailScreenshot.recycle();
			mBmpRideDataDetailScreenshot = null;
		}
	}

	private void recycleRouteScreenShot()
	{
		if(mBmpRideRouteScreenshot != null)
		{
			mBmpRideRouteScreenshot.recycle();
			mBmpRideRouteScreenshot = null;
		}
	}

	private void recycleBitmap()
	{
		recycleDetailScreenShot();
		recycleRouteScreenShot();
	}

	public void updateDrawerListViewText()
	{
		mDrawer.updateDrawerListViewText();
	}
	
	public void updateDrawerUserPhoto()
	{
		mDrawer.updateDrawerUserPhoto();
	}
	
	public void updateDrawerUsername()
	{
		mDrawer.updateDrawerUsername();
	}

	/**
	 * Switches the bar to the custom layout with home and up shown, then sets its title from
	 * whichever fragment is visible.
	 */
	private void setCustomActionBar()
	{
		mActionBar.setCustomView(R.layout.action_bar_no_action_item);

	    mActionBar.setIcon(R.drawable.header_icon);
	    mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);    
	    mActionBar.setDisplayHomeAsUpEnabled(true);	
	    
	    updateActionBarTitle();
	}	
	
	/**
	 * Saves the setting. Turning it off also clears the zero-speed count under the lock the
	 * ride-time timer uses, so seconds counted earlier cannot trigger a pause.
	 */
	public void enableAutoPause(boolean enable)
	{
		mPrefWrapper.enableAutoPause(enable);
		
		mEnableAutoPause = enable;
		if(!enable)
		{
			synchronized (this)
			{
				miCountSecondForAutoPause = 0;
			}
		}
	}
	
	public void changeFragment(int index)
	{ 
		// A group's members stand over the group list and leave with it.
		if(mFragmentRideGroupDetail != null)
			backToRideGroup();
		// Each index shows its fragment with a fade. The ride screen uses the plain home bar and
		// the others use the titled custom bar. An unknown index only closes the group members
		// screen.
		switch(index)
		{
		case Drawer.INDEX_START_RIDE:
			showFragment(mFragmentStartRide);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			break;
			
		case Drawer.INDEX_HISTORY:
			showFragment(mFragmentHistory);	
			setCustomActionBar();
			break;

		case Drawer.INDEX_ACCESSORIES:
			showFragment(mFragmentAccessories);
			setCustomActionBar();
			break;	
			
		case Drawer.INDEX_SETTING:
			showFragment(mFragmentSetting);
			setCustomActionBar();
			break;

		case Drawer.INDEX_TUTORIAL:
			showFragment(mFragmentTutorial);
			setCustomActionBar();
			break;
			
		case Drawer.INDEX_GROUP_RIDE:
			showFragment(mFragmentGroupRide);
			setCustomActionBar();
			break;
			
		default:
			break;
		}
	}	
	
	public void updateDistanceUnit()
	{
		updateRidingSpeedDistanceAltitude();
		mFragmentHistory.updateRideDataHistory();
	}

	public void updateRidingSpeedDistanceAltitude()
	{
		mApp.updateRideViewSpeedDistanceAltitude();
	}
	
	private void updateRideViewRunTime()
	{
		mApp.updateRideViewRunTime();
	}
	
	/**
	 * Runs at once and then every 1000 ms on the timer's own thread. Each tick adds one second of
	 * ride time and checks the per-minute save. With App's auto-pause flag on, a zero speed is
	 * counted, taken from the CSC sensor when it is ready and from GPS otherwise. Four zero ticks
	 * give counts 1, 2, 3 and 4; the fourth switches to AUTO_PAUSE, updates the ride controls and
	 * stops this timer. Any non-zero speed resets the count.
	 */
	public void startTimerCountRideTime()
	{				
		UtilDBG.d("ActivityMain > startTimerCountRideTime().");
		mTimerTaskCountRideTime = new TimerTask() 
		{
			public void run() 
			{
				mApp.addRideTime();
				mApp.checkAndSaveTripValueInMinute();
				if(mApp.mbAutoPause)
				{
					// Locks the activity, as the resumes on the main thread do.
					synchronized(ActivityMain.this)
					{
						if((mBleWrapper.isDeviceCSCReady() && mApp.getSensorSpeedInKm() == 0) ||
						   (!mBleWrapper.isDeviceCSCReady() && mApp.getGpsSpeedInKm() == 0))
						{
							if(mEnableAutoPause)
							{
								// Counts only while auto-pause is enabled in settings.
								++miCountSecondForAutoPause;
							}
						
							if(miCountSecondForAutoPause >= AUTO_PAUSE_QUALIFICATION)
							{	
								mApp.setRecordingStatus(App.RIDE_RECORDING_STATUS.AUTO_PAUSE);
								mHandler.sendEmptyMessage(UPDATE_RIDE_CONTROL_FOR_AUTO_PAUSE);
								// A TimerTask may cancel its own timer from run. No further ticks
								// follow until a resume starts a new timer, and the second that
								// paused has already been added.
								stopTimerCountRideTime();
							}
						}
						else
							miCountSecondForAutoPause = 0;
					}
				}
				// The view update goes through mHandler because this runs off the main thread.
				Message msg = Message.obtain(mHandler, UPDATE_RIDE_TIME);				
				msg.sendToTarget();		
			}
		};
		
		mTimerCountRideTime = new Timer();
		mTimerCountRideTime.schedule(mTimerTaskCountRideTime, 0, 1000);
	}

	/**
	 * Each part is cancelled only if present. Both fields are set to null so the next start builds
	 * fresh ones.
	 */
	public void stopTimerCountRideTime()
	{
		if(mTimerTaskCountRideTime != null)
		{
			mTimerTaskCountRideTime.cancel();
			mTimerTaskCountRideTime = null;
		}
		if(mTimerCountRideTime != null)
		{
			mTimerCountRideTime.cancel();
			mTimerCountRideTime.purge();
			mTimerCountRideTime = null;
		}
	}
	
	/**
	 * Distance is wheel turns times circumference: 10 turns of a 2.096 m wheel give 20.96 m, added
	 * as 0.02096 km. With no ready CSC sensor the circumference is 0, so nothing is added. Max and
	 * average speed are then refreshed from the CSC source.
	 */
	private void calculateSensorDistance_AverageSpeed_MaxSpeed(int countOfWheel)
	{
		double dDistanceKmInTimeSlice = (countOfWheel * getWheelCircumferenceInMeter()) / 1000d;
		mApp.addSensorDistanceInKm(dDistanceKmInTimeSlice);
		mApp.updateSensorMaxSpeedInKm(RideDataCenter.MAX_SPEED_CALCULATION_SOURCE.CSC_SENSOR);
		mApp.updateSensorSpeedAverageInKm();	
	}
	
	/**
	 * Used only while recording. The first fix opens the time slice, stores the position and
	 * starts the GPS watch timer, and adds nothing. Each later fix measures the distance from the
	 * previous fix over the elapsed time: 50 m in 5 s is 10 m/s × 3.6 = 36 km/h.
	 */
	private void calculateGpsDistance_Speed_Altitude(double dLat, double dLng, double dAltitude)
	{
		if(mApp.mlGpsTimeSliceStart == 0)
		{
			mApp.mlGpsTimeSliceStart = SystemClock.elapsedRealtime();
			mPreLocationLat = dLat;
			mPreLocationLng = dLng;
			startTimerCheckGpsSignal();
		}
		else
		{
			double dTimeSliceInSecond = (SystemClock.elapsedRealtime() - mApp.mlGpsTimeSliceStart) / 1000d;
			mApp.mlGpsTimeSliceStart = SystemClock.elapsedRealtime();

			float[] fDistance = {0};
			// A previous position of -1 means none is known, so the distance stays 0.
			if(mPreLocationLat != -1 && mPreLocationLng != -1)
				Location.distanceBetween(mPreLocationLat, mPreLocationLng, dLat, dLng, fDistance);
			mPreLocationLat = dLat;
			mPreLocationLng = dLng;

			//  Check other speed
			final double dCurrentSpeedInKm = (fDistance[0] / dTimeSliceInSecond) * 3.6d;
			// For the first 20 fixes after location is enabled, a fix counts only when its speed
			// is within ±10 km/h of the previous fix's speed. Three such fixes in a row are needed;
			// any jump sets the streak back to 0. Example: from 0, speeds of 4, 6 and 8 km/h give
			// counts of 1, 2 and 3, so only the third fix is used.
			if(miCountLocation <= NUM_UNSTABLE_LOCATION_AT_START)
			{
				double dSpeedDiffInKm = dCurrentSpeedInKm - mdPreviousSpeed;
				mdPreviousSpeed = dCurrentSpeedInKm;
				if(dSpeedDiffInKm > SPEED_DIFFERENCE_QUALIFY_AT_START || dSpeedDiffInKm < -SPEED_DIFFERENCE_QUALIFY_AT_START)
				{
					miCountQualifiedLocation = 0;
					return;                    		
				}
				else
				{
					++miCountQualifiedLocation;
					if(miCountQualifiedLocation < NUM_QUALIFIED_LOCATION_AT_START)
						return;
				}                        	
			}
			
			// Distance and averaged speed count only for fixes that passed the start-up check or
			// came after it.
			final double dDistanceKmInTimeSlice = (fDistance[0] / 1000f);
			mApp.addGpsDistanceInKm(dDistanceKmInTimeSlice);
			
			{
				mGpsSpeedRecentAverage.addNewValue(dCurrentSpeedInKm);
				mApp.setGpsSpeedInKm(mGpsSpeedRecentAverage.getAverage());
				mApp.mdGpsSpeedNotAveraged = dCurrentSpeedInKm;
				mApp.updateGpsMaxSpeedInKm();
				mApp.updateGpsSpeedAverageInKm();
				mApp.updateAltitude((int)dAltitude);		
			}
						
			// Without a CSC sensor, GPS distance and speed are also booked as the sensor values,
			// so the sensor totals still grow.
			if(isCSCSensorDisconnected())
			{
				// Calculate distance, average and max speed while in GPS mode
				mApp.addSensorDistanceInKm(dDistanceKmInTimeSlice);
				mApp.setSensorSpeedInKm(mApp.getGpsSpeedInKm());
				mApp.updateSensorMaxSpeedInKm(RideDataCenter.MAX_SPEED_CALCULATION_SOURCE.GPS);
				mApp.updateSensorSpeedAverageInKm();
			}			
		}		
	}
	/**
	 * Appends the fix to the trip route that App keeps.
	 */
	private void saveTripLocation(double dLat, double dLng)
	{
		LatLng latLng = new LatLng(dLat,dLng);
		mApp.saveTripLocation(latLng);		
	}
	private void disableLocationUpdate()
	{
		mLocationManager.stopLocationUpdate();
	}

	/**
	 * Starts updates after 3 s, posted through mHandler.
	 */
	private void enableLocationUpdate()
	{
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mLocationManager.startLocationUpdate();
			}
		} , 3000);
	}

	/**
	 * Gives "n/a" for every position. That string is what gets stored as the start and current
	 * address.
	 */
	public String getCurrentAddress(double dLat, double dLng)
	{
		return "n/a";
	}
	/**
	 * Stops recording, ends the route on the map and adds the ride to history. Ride data is reset
	 * here only when the add succeeds and checkIfSavingRideDataHistoryAfterAddOneItem returns
	 * false.
	 */
	public void stopRecordAndSaveThisRideAndResetRideData()
	{
		mApp.setRecordingStatus(App.RIDE_RECORDING_STATUS.STOP);
		
		notifyRouteEnd();
		
		if(mApp.addRideDataToHistory())
		{
			if(!mApp.checkIfSavingRideDataHistoryAfterAddOneItem(true))
			{
				resetRideData();
			}
		}
	}
	
	/**
	 * Used when not recording, including auto-pause. It updates live GPS speed and altitude but
	 * never distance or route, and it shares the time slice, previous position and start-up
	 * counters with calculateGpsDistance_Speed_Altitude. In the first 20 fixes, speed is applied
	 * only once 3 steady fixes in a row are reached; after that, every fix is applied.
	 */
	private void calculateAndUpdateGpsSpeedAndAltitude(double dLat, double dLng, double dAltitude)
	{
		if(mApp.mlGpsTimeSliceStart == 0)
		{
			mApp.mlGpsTimeSliceStart = SystemClock.elapsedRealtime();
			mPreLocationLat = dLat;
			mPreLocationLng = dLng;
			startTimerCheckGpsSignal();
		}
		else
		{
			double dTimeSliceInSecond = (SystemClock.elapsedRealtime() - mApp.mlGpsTimeSliceStart) / 1000d;
			mApp.mlGpsTimeSliceStart = SystemClock.elapsedRealtime();

			float[] fDistance = {0};
			if(mPreLocationLat != -1 && mPreLocationLng != -1)
				Location.distanceBetween(mPreLocationLat, mPreLocationLng, dLat, dLng, fDistance);
			mPreLocationLat = dLat;
			mPreLocationLng = dLng;

			//  Check speed
			final double dCurrentSpeedInKm = (fDistance[0] / dTimeSliceInSecond) * 3.6d;
			// A jump of more than 10 km/h resets the streak. For example, 2 km/h followed by 15
			// km/h is a 13 km/h jump.
			if(miCountLocation <= NUM_UNSTABLE_LOCATION_AT_START)
			{
				double dSpeedDiffInKm = dCurrentSpeedInKm - mdPreviousSpeed;
				mdPreviousSpeed = dCurrentSpeedInKm;
				if(dSpeedDiffInKm <= SPEED_DIFFERENCE_QUALIFY_AT_START && dSpeedDiffInKm >= -SPEED_DIFFERENCE_QUALIFY_AT_START)
				{
					++miCountQualifiedLocation;
					if(miCountQualifiedLocation >= NUM_QUALIFIED_LOCATION_AT_START)
					{
						mGpsSpeedRecentAverage.addNewValue(dCurrentSpeedInKm);
						mApp.setGpsSpeedInKm(mGpsSpeedRecentAverage.getAverage());
						mApp.setCurrentAltitude(((int)dAltitude));
						mApp.mdGpsSpeedNotAveraged = dCurrentSpeedInKm;
						
						if(isCSCSensorDisconnected())
						{
							mApp.setSensorSpeedInKm(mApp.getGpsSpeedInKm());
						}
					}
				}
				else
				{
					miCountQualifiedLocation = 0;
				}                        	
			}
			else
			{
				mGpsSpeedRecentAverage.addNewValue(dCurrentSpeedInKm);
				mApp.setGpsSpeedInKm(mGpsSpeedRecentAverage.getAverage());
				mApp.setCurrentAltitude(((int)dAltitude));
				mApp.mdGpsSpeedNotAveraged = dCurrentSpeedInKm;
				
				if(isCSCSensorDisconnected())
				{
					mApp.setSensorSpeedInKm(mApp.getGpsSpeedInKm());
				}
			}
			
			// Called for every fix after the first, whether or not the speed was applied.
			mApp.updateSpeedAndAltitudeCountOnGps(mBleWrapper.isDeviceCSCReady());
		}
	}
	
	/**
	 * May be called off the main thread, so the fragment update is posted to it.
	 */
	public void updateRideDataHistory()
	{
		runOnUiThread(new Runnable()
		{	
			@Override
			public void run()
			{
				mFragmentHistory.updateRideDataHistory();				
			}
		});
	}
	/**
	 * Checks now and then every 5 s, posting GPS_SIGNAL_NO_UPDATE when no fix has moved the slice
	 * start for more than 5 s.
	 */
	private void startTimerCheckGpsSignal()
	{				
		UtilDBG.d("ActivityMain > startTimerCheckGpsSignal().");
		mTimerTaskCheckGpsSignal = new TimerTask() 
		{
			public void run() 
			{
				if(SystemClock.elapsedRealtime() - mApp.mlGpsTimeSliceStart > 5000)
				{
					Message msg = Message.obtain(mHandler, GPS_SIGNAL_NO_UPDATE);				
					msg.sendToTarget();	
				}					
			}
		};
		
		mTimerCheckGpsSignal = new Timer();
		mTimerCheckGpsSignal.schedule(mTimerTaskCheckGpsSignal, 0, 5000);
	}
	private void stopTimerCheckGpsSignal()
	{
		if(mTimerTaskCheckGpsSignal != null)
		{
			mTimerTaskCheckGpsSignal.cancel();
			mTimerTaskCheckGpsSignal = null;
		}
		if(mTimerCheckGpsSignal != null)
		{
			mTimerCheckGpsSignal.cancel();
			mTimerCheckGpsSignal.purge();
			mTimerCheckGpsSignal = null;
		}		
	}	
	
	/**
	 * Zeroes GPS speed and clears the averager, so older fixes do not lift the next average.
	 * Sensor speed is zeroed only without a CSC sensor, and the view refreshes only while
	 * recording on GPS.
	 */
	private void setGpsSpeedZeroDueToNoGpsSignalUpdate()
	{
		if(mFragmentStartRide.getChildFragmentManager() != null)
		{
			mApp.setGpsSpeedInKm(0);
			
			// Reset the recent averager
			mGpsSpeedRecentAverage.reset();			
			
			if(!mBleWrapper.isDeviceCSCReady())
				mApp.setSensorSpeedInKm(0);
			
			if(mApp.getRecordingStatus() == App.RIDE_RECORDING_STATUS.RECORDING && isCSCSensorDisconnected())
			{
				updateRidingSpeedDistanceAltitude();
			}
		}	
	}
	
	/**
	 * Turning navigation off rotates the map back to north after 500 ms.
	 */
	public void updateMapNavigationStatus()
	{
		if (mbMapNavigationIsOn == false)
		{			
			mHandler.sendEmptyMessageDelayed(SET_MAP_ORIENTATION_TO_NORTH, 500);
		}
		notifyMapNavigationStatusUpdated();
	}

	public void showRideDataDetail(final int iIndex)
	{		
		mApp.readRideRouteAndShowRideData(iIndex);
	}

	/**
	 * Opens the history detail dialog for the ride at iIndex, with its route.
	 */
	public void showFragmentHistoryTab(final int iIndex, 
			ArrayList<LatLng> listLatLngRideRoute)
	{				
		DFHistoryDetail dlg = new DFHistoryDetail();
		dlg.setRideDataDetail(iIndex, listLatLngRideRoute);
		dlg.showHelper(this, false);	
	}
	
	/**
	 * Selects the group and shows its members over the list. With a room of this rider open, its
	 * members are invited.
	 */
	public void showRideGroupDetail(int iIndex)
	{
		mApp.setSelectedRideGroup(iIndex);
		ArrayList<String> listMember = mApp.getRideGroupMember(iIndex);
		mFragmentRideGroupDetail = new FragmentRideGroupDetail();
		mFragmentMgr.beginTransaction()
			.add(R.id.frameLayFragmentContainer, mFragmentRideGroupDetail)
			.commit();
		// Runs the add at once, so the fragment is attached before its details are filled in.
		mFragmentMgr.executePendingTransactions();
		mFragmentRideGroupDetail.fillInRideGroupDetail(iIndex, listMember);
		
		if(mMuc != null)
		{
			// Each member is invited at the member name plus "@" and XMPP_SERVICE_NAME.
			for(String sMemberName : listMember)
				mMuc.invite(sMemberName + "@" + XMPP_SERVICE_NAME, "Join my group ride.");
		}
	}
	
	/**
	 * Slides the members screen out and clears the field that onBackPressed and changeFragment
	 * test, then restores the custom bar and its title.
	 */
	public void backToRideGroup()
	{
		mFragmentMgr.beginTransaction()
			.setCustomAnimations(0, R.anim.fragment_out_from_right_side)
			.remove(mFragmentRideGroupDetail)
			.commit();
		mFragmentRideGroupDetail = null;
		setCustomActionBar();
	}
	
	public void showShareFacebook(int iIndex, ArrayList<LatLng> listLatLngRideRoute)
	{
		DFShareToFacebook dlg = new DFShareToFacebook();
		dlg.fillInData(iIndex, listLatLngRideRoute);
		dlg.showHelper(this, false);
	}
	/**
	 * Truncates to whole kcal: 70 kg over 20 km gives 3 × 70 × 20 / 8.8 = 477.27, returned as 477.
	 */
	public int calculateCalorieInKcalByWeightAndDistance(double dWeight, double dDistanceInKm)
	{
		return (int) (((3 * dWeight * dDistanceInKm) / 8.8d));
	}
	
	public void resetFragmentRideGroupListBackground()
	{	
		mFragmentGroupRide.resetRideGroupItemBackground();
	}
	/**
	 * Portrait enables the home button that opens the drawer. Other orientations disable it and
	 * use a different icon.
	 */
	private void setHomeButtonStatusForDrawer(int iScreenOrientation)
	{
		if(iScreenOrientation == Configuration.ORIENTATION_PORTRAIT)
		{
			mActionBar.setIcon(R.drawable.header_icon);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(true);	
		}
		else
		{
			mActionBar.setIcon(R.drawable.logo_app_no_side_menu);
			mActionBar.setHomeButtonEnabled(false);
			mActionBar.setDisplayHomeAsUpEnabled(false);
		}	
		
	}
	/**
	 * Zeroes the start-up check so the next 20 fixes are screened again, then starts updates after
	 * the delay.
	 */
	private void enableLocationFunction()
	{		
		miCountLocation = 0;
		miCountQualifiedLocation = 0;
		mdPreviousSpeed = 0;

		enableLocationUpdate();
	}

	public FragmentHistory getFragmentHistory()
	{
		return mFragmentHistory;
	}
	/**
	 * Remembers the ride index and opens the rename dialog for that ride.
	 */
	public void renameRideDataTitle(int iRideDataIndex)
	{
		miPositionRideDataToChangeTitle = iRideDataIndex;
		
		DlgRenameRide dlgRenameRide = new DlgRenameRide(this);
		dlgRenameRide.setApp(mApp);
		dlgRenameRide.initView(iRideDataIndex);			
		dlgRenameRide.show();
	}		
	
	public void showDeleteDialog(final int iRideDataIndex)
	{
		AlertDialog.Builder altDlg = new AlertDialog.Builder(this);
		altDlg.setTitle(R.string.history_detail_alert_dlg_title_confirm_delete_ride_data);
		altDlg.setMessage(R.string.history_detail_alert_dlg_msg_confirm_delete_ride_data);
		altDlg.setIcon(android.R.drawable.ic_dialog_info);
		altDlg.setCancelable(true);	 		
		altDlg.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()  
		{
            public void onClick(DialogInterface dialog, int which)
            {		       
            	if(!mApp.checkIfSavingRideDataHistoryAfterDeleteItems(true, iRideDataIndex))
            		mApp.saveRideDataHistoryAfterDeleteItems(iRideDataIndex);
            	
            	updateRideDataHistory();
            	// The deleted ride's detail, when open, closes with it.
            	DialogFragment dlgDetail = (DialogFragment) mFragmentMgr.findFragmentByTag(DFBase.DLGID.HISTORY_DETAIL.toString());
            	if(dlgDetail != null)
            		dlgDetail.dismiss();
            }
        });
		altDlg.setNegativeButton(R.string.button_cancel, null);
		altDlg.show();		
	}
	
	/**
	 * Needs the custom action bar view that setCustomActionBar installs.
	 */
	public void setActionBarTitleForRideGroupDetail()
	{		
		TextView txtActionBarTitle = (TextView) mActionBar.getCustomView().findViewById(R.id.txtTitle);
		txtActionBarTitle.setText(getString(R.string.fragment_ride_group_detail_title));
	}
	
	/**
	 * Posted so it runs after layout. The top edge of the visible frame is the status bar height.
	 */
	public void getStatusBarAndActionBarHeight()
	{
		
		mLinLayCoverForFadeInFadeOut.post(new Runnable()
		{			
			@Override
			public void run()
			{							
				Rect r = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				miStatusBarHeight = r.top;
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
			}
		});
	}
	
	/**
	 * Does nothing before a custom view is set. The ride screen has no entry here, so its title
	 * stays as it was.
	 */
	private void updateActionBarTitle()
	{
		View v = mActionBar.getCustomView();
		if(v != null)
		{
			TextView txtActionBarTitle = (TextView) v.findViewById(R.id.txtTitle);
			if(mFragmentHistory.isVisible())
				txtActionBarTitle.setText(getString(R.string.history_title));
			else if(mFragmentSetting.isVisible())
				txtActionBarTitle.setText(getString(R.string.setting_title));
			else if(mFragmentTutorial.isVisible())
				txtActionBarTitle.setText(getString(R.string.tutorial_title));
			else if(mFragmentGroupRide.isVisible())
				txtActionBarTitle.setText(getString(R.string.fragment_ride_group_title));
			else if(mFragmentAccessories.isVisible())
				txtActionBarTitle.setText(getString(R.string.fragment_accessories_title));
		}
	}
	/**
	 * Zeroes the ride values, refreshes the view, clears the route and lets the next recorded fix
	 * set a new start point. Clearing mIsCscDataInit keeps the first CSC packet of the next ride
	 * from being counted.
	 */
	public void resetRideData()
	{
		mIsCscDataInit = false;
		
		mApp.resetSpeed();
		mApp.resetDistance();
		mApp.resetRideTime();
		mApp.resetHeartRate();
		mApp.resetCadence();
		mApp.resetMaxMinAltitude();
		
		updateRidingSpeedDistanceAltitude();
		updateRideViewRunTime();
		notifyRouteClear();

		mbAutoLocationUpdateAtStartRecordingIsDone = false;
		
		mApp.resetRideViewSpeedSignal();
	}

	/**
	 * Connects and logs in on a new thread, using the chosen username and the shared password
	 * constant. On success the main thread shows a toast, presence is set to available, and the
	 * create-or-wait dialog appears. On any failure the connection is dropped and a failure toast
	 * follows.
	 */
	private void loginXmppServer()
	{
		new Thread(
			new Runnable()
			{
				public void run()
				{
					SmackConfiguration.setPacketReplyTimeout(XMPP_PACKET_REPLY_TIMEOUT);
					AndroidConnectionConfiguration xmppConnConfig = new AndroidConnectionConfiguration(XMPP_HOST, XMPP_PORT, XMPP_SERVICE_NAME);			
					mXmppConn = new XMPPConnection(xmppConnConfig);

					try
					{
						mXmppConn.connect();
						mXmppConn.login(msXmppUsername, XMPP_LOGIN_PASSWORD);
					}
					catch(Exception e)
					{
						// A connection whose login failed is closed too.
						mXmppConn.disconnect();
						mXmppConn = null;
						Message msg = Message.obtain(mHandler, FAIL_LOGIN_XMPP_SERVER);
						msg.sendToTarget();
						return;
					}
					Message msg = Message.obtain(mHandler, SUCCEED_LOGIN_XMPP_SERVER);
					msg.sendToTarget();				

					Presence xmppPresence = new Presence(Presence.Type.available);
					mXmppConn.sendPacket(xmppPresence);						

					Message.obtain(mHandler, SHOW_DLG_CREATE_OR_JOIN_RIDE_GROUP).sendToTarget();
				}
			}
		).start();
	}

	private void createMultiUserChatAndSetupListenerAndShowRideGroupList()
	{
		new Thread(
			new Runnable()
			{
				public void run()
				{
					PacketFilter xmppMsgFilter = new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat);
					mXmppConn.addPacketListener(mXmppOneToOnePacketListener, xmppMsgFilter);

					String sChatRoomName;
					int iSeparatorPos = msXmppUsername.indexOf("@");
					if(iSeparatorPos < 0)
						sChatRoomName = msXmppUsername + UUID.randomUUID().toString();
					else
						sChatRoomName = msXmppUsername.substring(0, iSeparatorPos) + UUID.randomUUID().toString();
					mMuc = new MultiUserChat(mXmppConn, sChatRoomName + XMPP_MULTI_USER_CHAT_ROOM_POSTFIX);
					try
					{
						mMuc.create(msXmppUsername);
						mMuc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));

						setXmppMultiUserChatListeners();
						Message msg = Message.obtain(mHandler, SHOW_DLG_CHOOSE_RIDE_GROUP_TO_SEND_INVITATION);
						msg.sendToTarget();
					}
					catch(Exception e)
					{
						mMuc = null;
						Message msg = Message.obtain(mHandler, FAIL_CREATE_MULTI_USER_CHAT);
						msg.sendToTarget();
						return;
					}				
				}
			}
		).start();
	}

	/**
	 * Needs mMuc and mXmppConn set. Room messages carry positions, rejections become toasts, and
	 * invitations from others are listened for too.
	 */
	private void setXmppMultiUserChatListeners()
	{
		mMuc.addMessageListener(mXmppMultiUserChatPacketListener);
		mMuc.addInvitationRejectionListener(mXmppMultiUserChatInvitationRejectionListener);
		MultiUserChat.addInvitationListener(mXmppConn, mXmppMultiUserChatInvitationListener);
	}

	/**
	 * Make creates a room. Wait only listens for invitations on the connection.
	 */
	private void showDlgCreateOrJoinRideGroup()
	{
		AlertDialog.Builder altDlg = new AlertDialog.Builder(this);
		altDlg.setTitle("Group Ride");
		altDlg.setMessage("Make a group ride, or wait to be invited?");
		altDlg.setPositiveButton("Make", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				createMultiUserChatAndSetupListenerAndShowRideGroupList();
			}
		});
		altDlg.setNegativeButton("Wait", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				MultiUserChat.addInvitationListener(mXmppConn, mXmppMultiUserChatInvitationListener);
			}
		});
		altDlg.show();
	}

	/**
	 * The dialog cannot be cancelled, so every invitation gets an answer and the pending flag is
	 * cleared.
	 */
	private void showDlgJoinMultiUserChat()
	{
		AlertDialog.Builder altDlg = new AlertDialog.Builder(this);
		altDlg.setTitle("Group Ride");
		altDlg.setMessage(msXmppMultiUserChatInvitationInviter + " invites you to a group ride.");
		altDlg.setCancelable(false);
		altDlg.setPositiveButton("Join", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				answerMultiUserChatInvitation(true);
			}
		});
		altDlg.setNegativeButton("Decline", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				answerMultiUserChatInvitation(false);
			}
		});
		altDlg.show();
	}

	/**
	 * Joins the room of the invitation, or tells the inviter of the decline with the chat message
	 * its one-to-one listener waits for. The next invitation is then looked at.
	 */
	private void answerMultiUserChatInvitation(final boolean bJoin)
	{
		new Thread(
			new Runnable()
			{
				public void run()
				{
					// Holds the same lock as the invitation listener, so a new invitation cannot
					// overwrite the stored details while they are in use.
					synchronized (XMPP_SERVICE_NAME)
					{
						if(bJoin)
						{
							try
							{
								MultiUserChat muc = new MultiUserChat(mXmppMultiUserChatInvitationConn, msXmppMultiUserChatInvitationRoom);
								muc.join(msXmppUsername, msXmppMultiUserChatInvitationPassword);
								muc.addMessageListener(mXmppMultiUserChatPacketListener);
								mMuc = muc;
								Message.obtain(mHandler, SUCCEED_JOIN_MULTI_USER_CHAT).sendToTarget();
							}
							catch(Exception e)
							{
								Message.obtain(mHandler, FAIL_JOIN_MULTI_USER_CHAT).sendToTarget();
							}
						}
						else
						{
							org.jivesoftware.smack.packet.Message xmppMsg = new org.jivesoftware.smack.packet.Message(
									msXmppMultiUserChatInvitationInviter, org.jivesoftware.smack.packet.Message.Type.chat);
							xmppMsg.setBody("Decline your invitation.");
							mXmppMultiUserChatInvitationConn.sendPacket(xmppMsg);
						}
						// Cleared on every path, including a failed join, so later invitations are
						// taken again.
						mbIsProcessingRideGroupInvitation = false;
					}
				}
			}
		).start();
	}

	/**
	 * Drops any earlier connection on its own thread, then asks for one of ten fixed usernames. OK
	 * logs in with the choice and Cancel only closes the dialog. If no button is checked, the
	 * previous username is kept.
	 */
	public void setupRideGroup()
	{
		disconnectXmppServer();

		final Dialog dlg = new Dialog(this);
		dlg.setTitle("Select a Username");
		dlg.setCancelable(true);
		dlg.setContentView(R.layout.dialog_ride_group_select_xmpp_username);

		android.view.View.OnClickListener dlgBtnOnClick = new android.view.View.OnClickListener()
		{				
			@Override
			public void onClick(android.view.View v)
			{				
				if(v.getId() == R.id.btnOK)
				{
					RadioGroup radGrpXmppUsername = (RadioGroup)dlg.findViewById(R.id.radGrpXmppUsername);
					switch(radGrpXmppUsername.getCheckedRadioButtonId())
					{
					case R.id.radBtnXmppUserTopeakUser00:
						msXmppUsername = "groupuser00";
						break;

					case R.id.radBtnXmppUserTopeakUser01:
						msXmppUsername = "groupuser01";
						break;

					case R.id.radBtnXmppUserTopeakUser02:
						msXmppUsername = "groupuser02";
						break;

					case R.id.radBtnXmppUserTopeakUser03:
						msXmppUsername = "groupuser03";
						break;

					case R.id.radBtnXmppUserTopeakUser04:
						msXmppUsername = "groupuser04";
						break;

					case R.id.radBtnXmppUserTopeakUser05:
						msXmppUsername = "groupuser05";
						break;

					case R.id.radBtnXmppUserTopeakUser06:
						msXmppUsername = "groupuser06";
						break;

					case R.id.radBtnXmppUserTopeakUser07:
						msXmppUsername = "groupuser07";
						break;

					case R.id.radBtnXmppUserTopeakUser08:
						msXmppUsername = "groupuser08";
						break;

					case R.id.radBtnXmppUserTopeakUser09:
						msXmppUsername = "groupuser09";
						break;
					}

					// Smack's Android setup runs before the connection is made.
					SmackAndroid.init(ActivityMain.this);
					loginXmppServer();
				}
				dlg.dismiss();		
			}
		};

		Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(dlgBtnOnClick);
		Button btnOK = (Button) dlg.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(dlgBtnOnClick);
		dlg.show();		
	}

	/**
	 * On a new thread, removes the room listeners and destroys the room, then removes the chat
	 * listener and disconnects. A failure while destroying is printed, and the connection is still
	 * closed.
	 */
	private void disconnectXmppServer()
	{
		new Thread(
			new Runnable()
			{
				public void run()
				{
					if(mMuc != null)
					{
						try
						{
							mMuc.removeMessageListener(mXmppMultiUserChatPacketListener);
							MultiUserChat.removeInvitationListener(mXmppConn, mXmppMultiUserChatInvitationListener);
							mMuc.destroy("", null);
							mMuc = null;
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

					if(mXmppConn != null)
					{
						mXmppConn.removePacketListener(mXmppOneToOnePacketListener);
						mXmppConn.disconnect();
						mXmppConn = null;
					}
				}
			}
		).start();
	}

	/**
	 * Hides the current fragment and shows the target with fades. The transaction runs at once, so
	 * isVisible in updateActionBarTitle already sees the change.
	 */
	private void showFragment(Fragment fragment) 
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction().setCustomAnimations(
			android.R.anim.fade_in, android.R.anim.fade_out, 
			android.R.anim.fade_in, android.R.anim.fade_out);

		ft.hide(mCurrentMainFragment).show(fragment).commit();
		mCurrentMainFragment = fragment;
		fm.executePendingTransactions();
	}

	/**
	 * Only the wrapper's FINISHED state ends the activity.
	 */
	@Override
	public void onBleWrapperStateChanged(BleConst.BleWState state)
	{
		if (state == BleConst.BleWState.FINISHED)
			finish();
	}

	@Override
	public void onBleDeviceStateChanged(BleConst.DTYPE type, String address, BleConst.BDevState state)
	{
	}

	public void onDBDevicesUpdate()
	{
		mBleWrapper.onDBDevicesUpdate();
	}
	
	/**
	 * The current heart rate is always shown. The ride's heart-rate statistics update only while
	 * RECORDING.
	 */
	public void onHrDataReceived(int iHrPerMin)
	{
		mApp.setCurrentHeartRate(iHrPerMin);
		if(mApp.getRecordingStatus().equals(App.RIDE_RECORDING_STATUS.RECORDING))
			mApp.updateHeartRate();	
		
		mApp.updateRideViewHeartRate();
	}
	
	/**
	 * Cadence below 5, or more than 100 above the last accepted value, is replaced by the last
	 * value, at most 3 times in a row. With a last value of 80, a reading of 0 returns 80 and
	 * leaves 2 tries. After three such readings the count is 0, so the next 0 is accepted and the
	 * count returns to 3.
	 */
	private int calculateCscCadence()
	{
		int cadence = (int)mdCrankSpeed;
		if(mbCscCadenceOutOfRangeCount > 0 && (cadence < 5 || cadence - mLastCscCadence > 100))
		{
			mbCscCadenceOutOfRangeCount--;
			cadence = mLastCscCadence;
		}
		else
			mbCscCadenceOutOfRangeCount = CSC_OUT_OF_RANGE_COUNT;
		
		return cadence;
	}
	
	/**
	 * Speed is wheel rate × circumference × 0.06, and 0.06 is 60/1000: 100 × 2.1 m × 0.06 = 12.6.
	 * Values below 1.0, or more than 20 above the last accepted, are held at the last value up to
	 * 3 times in a row, as in calculateCscCadence.
	 */
	private double calculateCscSpeed()
	{
		double speed = mdWheelSpeed * getWheelCircumferenceInMeter() * 0.06;
		if(mbCscSpeedOutOfRangeCount > 0 && (speed < 1.0 || speed - mLastCscSpeed > 20.0))
		{
			mbCscSpeedOutOfRangeCount--;
			speed = mLastCscSpeed;
		}
		else
			mbCscSpeedOutOfRangeCount = CSC_OUT_OF_RANGE_COUNT;

		return speed;
	}
	
	/**
	 * Handles one CSC packet. A turning wheel during auto-pause resumes recording and restarts the
	 * ride-time timer under the activity lock. Filtered cadence and speed are always published;
	 * statistics and distance are added only while RECORDING and after the first packet since a
	 * reset.
	 */
	public void onCSCDataReceived(double dWheelPerSec, double dCrankPerSec, int countOfWheel)
	{
		mdCrankSpeed = dCrankPerSec;
		mdWheelSpeed = dWheelPerSec;
		
		if(mApp.getRecordingStatus() == App.RIDE_RECORDING_STATUS.AUTO_PAUSE && mdWheelSpeed != 0)
		{
			// Cancel auto pause
			synchronized(this)
			{
				miCountSecondForAutoPause = 0;
				mApp.setRecordingStatus(App.RIDE_RECORDING_STATUS.RECORDING);
				mHandler.sendEmptyMessage(UPDATE_RIDE_CONTROL_FOR_AUTO_PAUSE);
				startTimerCountRideTime();
			}
		}
		mLastCscCadence = calculateCscCadence();
		mApp.setCurrentCadence(mLastCscCadence);
		mLastCscSpeed = calculateCscSpeed();
		mApp.setSensorSpeedInKm(mLastCscSpeed);
		if(mApp.getRecordingStatus().equals(App.RIDE_RECORDING_STATUS.RECORDING))
		{
			if(mIsCscDataInit)
			{
				mApp.updateCadence();				
				calculateSensorDistance_AverageSpeed_MaxSpeed(countOfWheel);
				if(mBleWrapper.isDeviceCSCReady())
					updateRidingSpeedDistanceAltitude();
			}			
		}
		// Runs for every packet. mIsCscDataInit is set only afterwards, so the first packet after
		// a reset adds nothing.
		mApp.updateCscAndRelatedData(mBleWrapper.isDeviceCSCReady());
		mIsCscDataInit = true;
	}

	ProgressDialog mProgressBCTripSync = null;
	/**
	 * Runs only with a ready bike computer. It starts the trip sync and shows a spinner that
	 * cannot be cancelled; onBCSyncTripFinish removes it.
	 */
	public void syncBikeComputer()
	{
		if (mBleWrapper.isDeviceBCReady())
		{	
			mBleWrapper.setBCCommandListener(this);
			mBleWrapper.syncBCTrip();

			mProgressBCTripSync = new ProgressDialog(this);
			mProgressBCTripSync.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressBCTripSync.setMessage(getResources().getString(R.string.syncing));
			mProgressBCTripSync.setCancelable(false);
			mProgressBCTripSync.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressBCTripSync.show();      
		}
	}
	
	/**
	 * Each update first checks that the accessory fragment exists.
	 */
	public void updateHRMList()
	{
		if(mFragmentAccessories != null)
			mFragmentAccessories.updateHRMList();
	}
	public void updateBCList()
	{
		if(mFragmentAccessories != null)
			mFragmentAccessories.updateBCList();
	}
	public void updateCSCList()
	{
		if(mFragmentAccessories != null)
			mFragmentAccessories.updateCSCList();
	}
	public void updateViewHRM()
	{
		if(mFragmentAccessories != null)
			mFragmentAccessories.updateViewHRM();
	}
	public void updateViewCSC()
	{
		if(mFragmentAccessories != null)
			mFragmentAccessories.updateViewCSC();
	}	
	public void setViewAcceptViewPagerSwipe(View view)
	{
		mFragmentStartRide.setViewAcceptViewPagerSwipe(view);		
	}
	public void enableMapViewPagerSwipe()
	{
		mFragmentStartRide.enableMapViewPagerSwipe();
	}
	public void disableMapViewPagerSwipe()
	{
		mFragmentStartRide.disableMapViewPagerSwipe();
	}
	
	/**
	 * The ride-time timer starts before the status turns RECORDING, and the zero-speed count is
	 * cleared.
	 */
	public void doRecording()
	{
		mApp.startRecording();
		mApp.initAngleElevationStartRecord();
		startTimerCountRideTime();
		miCountSecondForAutoPause = 0;
		mApp.setRecordingStatus(App.RIDE_RECORDING_STATUS.RECORDING);		
	}
	
	@Override
	public void onBCFirstReadFinished()
	{
		
	}

	/**
	 * Refreshes history with the synced trips. If a sync started the spinner, it then detaches the
	 * listener and closes the spinner.
	 */
	@Override
	public void onBCSyncTripFinish()
	{
		mApp.updateRideDataHistory();
		
		if (mProgressBCTripSync != null)
		{
			mBleWrapper.setBCCommandListener(null);
			mProgressBCTripSync.cancel();
			mProgressBCTripSync = null;			
		}
	}
	
	/**
	 * The ready CSC device's stored circumference is divided by 1000: 2096 gives 2.096 m. Returns
	 * 0 when no CSC device is ready or it has no stored data.
	 */
	public double getWheelCircumferenceInMeter()
	{
		if(mBleWrapper.isDeviceCSCReady())
		{
			SpdCadSensorData sensor = mApp.getCSCSensorData(mBleWrapper.getDeviceCSCAddress());
			if(sensor != null)
			{
				return (double)sensor.circum/(double)1000;
			}
		}
		return 0;
	}
	
	/**
	 * The main location path. Each fix is first shared with the ride group, if a room is open.
	 * While RECORDING after launch positioning, the first fix sets the route start and trip title,
	 * and every fix adds distance and speed, stores a route point and redraws if the screen is on.
	 * Otherwise, fixes move the map and update live speed only.
	 */
	@Override
	public void onLocationChanged(double dLat , double dLng, double dAltitude)
	{					 	
		UtilDBG.d("[DBG] ActivityMain > onLocationChanged - mbAutoLocationUpdateAtLaunchIsDone ="+mbAutoLocationUpdateAtLaunchIsDone); 
		if(mFragmentStartRide.getChildFragmentManager() != null)
		{
			if(mMuc != null)
			{
				try
				{
					// Sends "lat,lng", the format the room listener parses. A send failure drops
					// the XMPP connection and tells the rider.
					mMuc.sendMessage(String.valueOf(dLat)+","+String.valueOf(dLng));
				}
				catch(Exception e)
				{
					disconnectXmppServer();
					Toast.makeText(this, "Network is unavailable. Please check settings.", Toast.LENGTH_LONG).show();
				}
			}

			// Counted for every fix, which ends the start-up check after 20.
			miCountLocation++;
			mdCurrentLat = dLat;
			mdCurrentLng = dLng;

			if(mApp.getRecordingStatus() == App.RIDE_RECORDING_STATUS.AUTO_PAUSE)
			{
				UtilDBG.d("[DBG] ActivityMain > onLocationChanged - AUTO_PAUSE"); 
				// Applies only without a CSC sensor. The speed checked was set by earlier fixes;
				// once resumed, this fix is already handled below as a recording fix.
				if(!mBleWrapper.isDeviceCSCReady() && mApp.getGpsSpeedInKm() > 0)
				{
					synchronized(this)
					{
						miCountSecondForAutoPause = 0;
						mApp.setRecordingStatus(App.RIDE_RECORDING_STATUS.RECORDING);
						mHandler.sendEmptyMessage(UPDATE_RIDE_CONTROL_FOR_AUTO_PAUSE);
						startTimerCountRideTime();	
					}						
				}
			}

			// Before launch positioning is done, even a recording ride falls to the else branch,
			// so no distance is added.
			if(mApp.getRecordingStatus() == App.RIDE_RECORDING_STATUS.RECORDING && mbAutoLocationUpdateAtLaunchIsDone)
			{
				UtilDBG.d("[DBG] ActivityMain > onLocationChanged - RECORDING"); 
				if(!mbAutoLocationUpdateAtStartRecordingIsDone)
				{
					mbAutoLocationUpdateAtStartRecordingIsDone = true;

					notifyRouteStartPointSet(dLat, dLng);
					
					mApp.setAddressRideStart(getCurrentAddress(dLat, dLng));	
					mApp.setTripTitle("");
					mLocationManager.setRideDataTitleByStartAddress(dLat, dLng);					
				}
				calculateGpsDistance_Speed_Altitude(dLat, dLng, dAltitude);

				if(mApp.getCountOfTripLatLng()>1)
				{
					mApp.setAddressRideCurrentLocation(getCurrentAddress(dLat, dLng));
					mApp.setCalendarRideCurrentLocation(Calendar.getInstance());
				}
				
				saveTripLocation(dLat, dLng);
									
				if(mbIsScreenOn)
				notifyLocationAndRouteUpdated();
				
				updateRidingSpeedDistanceAltitude();
			}
			else
			{
				UtilDBG.d("[DBG] ActivityMain > onLocationChanged - Not in recording");
				mApp.setAddressRideCurrentLocation(getCurrentAddress(dLat, dLng));
				mApp.setCalendarRideCurrentLocation(Calendar.getInstance());

				// Until the flag turns true 5 s later, each fix overwrites the first location and
				// posts its own map move and flag set.
				if(!mbAutoLocationUpdateAtLaunchIsDone)
				{
	    			mdRideFirstLat = dLat;
	    			mdRideFirstLng = dLng;
	    			mHandler.sendEmptyMessageDelayed(MOVE_MAP_TO_FIRST_LOCATION, 3000);
	    				    			
	    			mHandler.postDelayed(new Runnable()
	    			{
	    				public void run()
	    				{
	    					mbAutoLocationUpdateAtLaunchIsDone = true;
	    				}
	    			}, 5000);
				}
				else
				{
					UtilDBG.d("[DBG] ActivityMain > onLocationChanged - update location");
					notifyMapLocationUpdated(dLat, dLng, false);
	    		}

				// Exceptions from the speed update are swallowed, so they end only this fix's
				// handling.
				try
				{
					calculateAndUpdateGpsSpeedAndAltitude(dLat, dLng, dAltitude);
				}
				catch(Exception e) {}
			}
		}					
	}

	/**
	 * The trip title becomes the address reported by the location manager.
	 */
	@Override
	public void onAddressGot(String address)
	{
		mApp.setTripTitle(address);
	}
	
	/**
	 * Keeps mbIsScreenOn current. When the screen comes on with trip points present, the route is
	 * redrawn once, since recorded fixes skipped the redraw while it was off; the ride values are
	 * redrawn too when no CSC sensor is connected.
	 */
	private class ReceiverScreenOnOff extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String sIntentAction = intent.getAction();
			if(sIntentAction.equals(Intent.ACTION_SCREEN_ON))
			{
				UtilDBG.d("Receive ACTION_SCREEN_ON broadcast message.");
				mbIsScreenOn = true;
				if(mApp.getCountOfTripLatLng() > 0)
				{
					notifyLocationAndRouteUpdated();	
					if(isCSCSensorDisconnected())
					{
						updateRidingSpeedDistanceAltitude();
		    		}
				}
			}
			else if(sIntentAction.equals(Intent.ACTION_SCREEN_OFF))
			{
				UtilDBG.d("Receive ACTION_SCREEN_OFF broadcast message.");
				mbIsScreenOn = false;
			}			
		}	
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so messages posted from timers
	 * and XMPP threads are handled there.
	 */
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case UPDATE_RIDE_TIME:
					updateRideViewRunTime();
					break;
					
				// Moves the map to the first launch fix at the default zoom.
				case MOVE_MAP_TO_FIRST_LOCATION:
					notifyMapLocationUpdated(mdRideFirstLat, mdRideFirstLng, true);
					break;
					
				case SET_MAP_ORIENTATION_TO_NORTH:
					notifyMapRotateInDegree(0);
					break;
	
				case GPS_SIGNAL_NO_UPDATE:
					setGpsSpeedZeroDueToNoGpsSignalUpdate();
					break;
						
				case SHOW_RIDE_START_ADDRESS:
					WarningUtil.showToastLong(ActivityMain.this, "Address of start ride:\n" + mStrDebug);
					break;
				
				case FAIL_GETTING_RIDE_START_ADDRESS:
					WarningUtil.showToastLong(ActivityMain.this, "Failed in getting address of start ride.");
					break;

				case UPDATE_RIDE_CONTROL_FOR_AUTO_PAUSE:
					mFragmentStartRide.updateRideDataControls();
					break;

				case SUCCEED_LOGIN_XMPP_SERVER:
					WarningUtil.showToastLong(ActivityMain.this, "Logged in as " + msXmppUsername + ".");
					break;

				case FAIL_LOGIN_XMPP_SERVER:
					WarningUtil.showToastLong(ActivityMain.this, "Failed in logging in to the ride group server.");
					break;

				case RECEIVE_XMPP_MSG:
					notifyRideGroupMemberLocationUpdated(msg.getData().getString(RIDE_GROUP_MEMBER_NAME),
							msg.getData().getDouble(RIDE_GROUP_MEMBER_LOCATION_LAT),
							msg.getData().getDouble(RIDE_GROUP_MEMBER_LOCATION_LNG));
					break;

				case FAIL_CREATE_MULTI_USER_CHAT:
					WarningUtil.showToastLong(ActivityMain.this, "Failed in creating a ride group.");
					break;

				case SHOW_DLG_CREATE_OR_JOIN_RIDE_GROUP:
					showDlgCreateOrJoinRideGroup();
					break;

				case MULTI_USER_CHAT_INVITATION_REJECTED:
					WarningUtil.showToastLong(ActivityMain.this, msg.getData().getString(INVITATION_REJECTED_INVITEE)
							+ ": " + msg.getData().getString(INVITATION_REJECTED_REASON));
					break;

				// Prepares the member list for the joined room, then names the inviter in a toast.
				case SUCCEED_JOIN_MULTI_USER_CHAT:
					notifyPrepareRideGroupMemberList();
					WarningUtil.showToastLong(ActivityMain.this, "Joined the group ride of " + msXmppMultiUserChatInvitationInviter + ".");
					break;

				case FAIL_JOIN_MULTI_USER_CHAT:
					WarningUtil.showToastLong(ActivityMain.this, "Failed in joining the group ride.");
					break;

				case SHOW_DLG_JOIN_MULTI_USER_CHAT:
					showDlgJoinMultiUserChat();
					break;

				case SHOW_DLG_CHOOSE_RIDE_GROUP_TO_SEND_INVITATION:
					// The group list: choosing a group invites its members.
					notifyPrepareRideGroupMemberList();
					changeFragment(Drawer.INDEX_GROUP_RIDE);
					mDrawer.setSelectedItem(Drawer.INDEX_GROUP_RIDE);
					break;

				default:
					break;
			}
		}
	};
	
	/**
	 * Turns accelerometer and magnetometer readings into map rotation and road grade.
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener()
	{
		// A heading change is ignored unless it moves more than 5° from the last accepted heading.
		// The map turns only when the accepted moves add up to more than 10°.
		private static final double ROTATION_DEGREE_DIFFERENCE_THRESHOLD = 5.0d;
		private static final double MAP_ROTATION_DEGREE_BOUND = 10.0d;
		// A reading counts as shaking and is dropped when total acceleration is more than 2 m/s²
		// from 9.81, or the sideways axis exceeds 1 m/s².
		private static final double ACCELERATION_TOTAL_FILTER_SHAKING_THRESHOLD = 2.0d;
		private static final double ACCELERATION_LEFT_RIGHT_FILTER_SHAKING_THRESHOLD = 1.0d;
		private static final double EARTH_GRAVITY = 9.81d;

		// Kept across events for the life of the listener.
		private double dMapRotationDegreeAccumulator = 0.0d;
		private double dMapRotationDegreePrevious = 0.0d;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			switch(event.sensor.getType())
			{
				case Sensor.TYPE_ACCELEROMETER:
					mfArrAccSensorValues = event.values;
					break;

				case Sensor.TYPE_MAGNETIC_FIELD:
					mfArrMagSensorValues = event.values;
					break;

				default:
					return;
			}

			// Before any accelerometer reading arrives the array is null and this access throws,
			// so the event is dropped.
			double dAccDevice = 0.0d;
			try
			{
				dAccDevice = Math.sqrt((mfArrAccSensorValues[0] * mfArrAccSensorValues[0])
						                +(mfArrAccSensorValues[1] * mfArrAccSensorValues[1])
						                +(mfArrAccSensorValues[2]*mfArrAccSensorValues[2]));
			}
			catch(Exception ex)
			{
				return;
			}

			int iDeviceRotationDegree = getWindowManager().getDefaultDisplay().getRotation();
			// The sideways axis is x in the 0 and 180 rotations and y in 90 and 270. For example,
			// a total of 12.0 is 2.19 away from gravity, so the event is dropped.
			switch(iDeviceRotationDegree)
			{
				case Surface.ROTATION_0:
				case Surface.ROTATION_180:
					if(Math.abs(dAccDevice - EARTH_GRAVITY) > ACCELERATION_TOTAL_FILTER_SHAKING_THRESHOLD || 
						Math.abs(mfArrAccSensorValues[0]) > ACCELERATION_LEFT_RIGHT_FILTER_SHAKING_THRESHOLD)
						return;
					break;

				case Surface.ROTATION_90:
				case Surface.ROTATION_270:
					if(Math.abs(dAccDevice - EARTH_GRAVITY) > ACCELERATION_TOTAL_FILTER_SHAKING_THRESHOLD ||
						Math.abs(mfArrAccSensorValues[1]) > ACCELERATION_LEFT_RIGHT_FILTER_SHAKING_THRESHOLD)
						return;
					break;
			}

			if(mfArrAccSensorValues != null && mfArrMagSensorValues != null)
			{
	            float[] fArrRotationMatrix = new float[9];
	            // Nothing updates when getRotationMatrix cannot build a matrix from the two
	            // readings.
	            if(SensorManager.getRotationMatrix(fArrRotationMatrix, null, mfArrAccSensorValues, mfArrMagSensorValues))
	            {
	            	float[] fArrOrientationValues = new float[3];
	                SensorManager.getOrientation(fArrRotationMatrix, fArrOrientationValues);

	                mFragmentStartRide.getChildFragmentManager();
	                if(mbMapNavigationIsOn)
	            	{
	                	// Azimuth in degrees. Starting from 0°, readings of 7° and then 14° each
	                	// move 7°, so the sum reaches 14, which is above 10; the map turns to 14°
	                	// and the sum restarts.
	                	double dMapRotationDegree = Math.toDegrees(fArrOrientationValues[0]);
	                	double dRotationDegreeDiff = Math.abs(dMapRotationDegree - dMapRotationDegreePrevious);
	                	if(dRotationDegreeDiff > ROTATION_DEGREE_DIFFERENCE_THRESHOLD)
	                	{
	                		dMapRotationDegreeAccumulator += dRotationDegreeDiff;
	                		dMapRotationDegreePrevious = dMapRotationDegree;
	                	}

	                	if(dMapRotationDegreeAccumulator > MAP_ROTATION_DEGREE_BOUND)
	                	{
	                		dMapRotationDegreeAccumulator = 0.0d;
	                		// The heading is shifted by the display rotation so it matches the
	                		// screen: rotation 90 adds 90°, 180 adds 180° and 270 subtracts 90°.
	                		switch(iDeviceRotationDegree)
	                		{
	                			case Surface.ROTATION_0:
	                				break;

	                			case Surface.ROTATION_90:
	                				dMapRotationDegree += 90.0d;
	                				break;

	                			case Surface.ROTATION_180:
	                				dMapRotationDegree += 180.0d;
	                				break;

	                			case Surface.ROTATION_270:
	                				dMapRotationDegree -= 90.0d;
	                				break;
	                		}
	                		notifyMapRotateInDegree(dMapRotationDegree);
	                	}	                	
	            	}

	                // Grade uses pitch for rotations 0 and 180 and roll for 90 and 270, with the
	                // sign flipped for 0 and 90.
	                miAngleElevationRefreshCount = (miAngleElevationRefreshCount + 1) % ANGLE_ELEVATION_LOWER_DOWN_REFRESH_FACTOR;
						switch(iDeviceRotationDegree)
						{
							case Surface.ROTATION_0:
		                	miAngleElevationAccumulator += ((int)(Math.toDegrees(fArrOrientationValues[1])))*-1;
								break;

							case Surface.ROTATION_90:
		                	miAngleElevationAccumulator += ((int)(Math.toDegrees(fArrOrientationValues[2])))*-1;
								break;

							case Surface.ROTATION_180:
		                	miAngleElevationAccumulator += (int)(Math.toDegrees(fArrOrientationValues[1]));
								break;

							case Surface.ROTATION_270:
		                	miAngleElevationAccumulator += ((int)(Math.toDegrees(fArrOrientationValues[2])));
								break;
						}	                
	                
	                // Every 20th sample hands over the average, truncated toward zero by integer
	                // division, so a sum of -99 gives -4.
	                if(miAngleElevationRefreshCount == 0)
	                {
	                	mApp.setAngleElevationCurrent(miAngleElevationAccumulator/ANGLE_ELEVATION_LOWER_DOWN_REFRESH_FACTOR);
	                	mApp.updateRideViewGrade();
	                	miAngleElevationAccumulator = 0;	                	
	                	mApp.updateRideViewGrade();
	                }	                	
	            }
			}
		}
	};
}
