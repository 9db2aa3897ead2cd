/*
 * Manages the accessories screen: up to three heart-rate monitors, up to five speed/cadence
 * sensors and one bike computer, with their alert thresholds. Stored sensor lists come from App,
 * and live connection state comes from the shared BleWrapper, which calls back here through the
 * state, scan and command listener interfaces. Pairing starts with a button that registers a scan
 * listener and shows a blocking spinner. The scan callback then names or configures the first
 * unregistered device and writes it through App. Connect requests that replace another device run
 * in two steps: the old device is disconnected first, and the state callback connects the chosen
 * one once that disconnect is reported.
 */
package com.talnovik.panobike.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenor.ble.BleConst.BDevState;
import com.belrenor.ble.BleConst.DTYPE;
import com.belrenor.ble.BleDeviceBC;
import com.belrenor.ble.BleWrapper;
import com.belrenor.ble.BleWrapper.OnBCCommandListener;
import com.belrenor.ble.BleWrapper.OnBleDeviceStateListener;
import com.belrenor.ble.BleWrapper.OnScanBCListener;
import com.belrenor.ble.BleWrapper.OnScanCSCListener;
import com.belrenor.ble.BleWrapper.OnScanHRMListener;
import com.belrenor.ble.ScanDevice;
import com.belrenor.util.UtilCalendar;
import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilTZ;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.data.BikeComData;
import com.talnovik.panobike.data.HeartRateSensorData;
import com.talnovik.panobike.data.SpdCadSensorData;
import com.talnovik.panobike.ui.AccBCPanel;
import com.talnovik.panobike.ui.AccBCPanel.AccBCPress;
import com.talnovik.panobike.ui.AccBCPanel.OnAccBCPressedListener;
import com.talnovik.panobike.ui.AccCSCPanel;
import com.talnovik.panobike.ui.AccCSCPanel.OnAccCSCPressedListener;
import com.talnovik.panobike.ui.AccOptionsPanel;
import com.talnovik.panobike.ui.AccOptionsPanel.AccOptionsResult;
import com.talnovik.panobike.ui.AccOptionsPanel.AccOptionsType;
import com.talnovik.panobike.ui.AccOptionsPanel.OnAccOptionsPressedListener;
import com.talnovik.panobike.ui.AccPickerPanel;
import com.talnovik.panobike.ui.AccPickerPanel.AccPickerType;
import com.talnovik.panobike.ui.AccPickerPanel.OnAccessoriesChangedListener;
import com.talnovik.panobike.ui.DlgEdit;

import java.util.ArrayList;
import java.util.List;

public class FragmentAccessories extends Fragment implements OnClickListener, OnBleDeviceStateListener, OnScanHRMListener, OnScanCSCListener, OnScanBCListener, OnBCCommandListener, OnAccBCPressedListener, OnAccCSCPressedListener, OnAccOptionsPressedListener, OnAccessoriesChangedListener
{
	/**
	 * Held for the context of dialogs and panels. The application object behind it is the store
	 * for sensor lists and thresholds.
	 */
	private ActivityMain mActivityMain;
	private App mApp;
	private BleWrapper mBleWrapper;
	
	private ImageView mImgHRM;
	private Button mBtnPairHRM;
	private View mViewPowerzoneHeartRate;
	private TextView mTextBpm;
	/**
	 * Row views for the three HRM slots, parallel by index with the name and state text arrays and
	 * with the entries of mHRMList.
	 */
	private View[] mViewHRMs;
	private TextView[] mTextHRMsName, mTextHRMsState;
	
	private ImageView mImgCSC;
	private Button mBtnPairCSC;
	private View mViewPowerzoneCadence;
	private TextView mTextRpm;
	/**
	 * Row views for the five CSC slots, parallel by index with the name and state text arrays and
	 * with the entries of mCSCList.
	 */
	private View[] mViewCSCs;
	private TextView[] mTextCSCsName, mTextCSCsState;
	
	private ImageView mImgBC;
	private Button mBtnBCSetup, mBtnBCForget;
	
	/**
	 * Last thresholds read from App, clamped to zero or more. They seed the picker when a
	 * powerzone view is tapped.
	 */
	private int mPowerzoneHeartRate, mPowerzoneCadence; 
	/**
	 * Snapshots from App, refreshed by the update*List methods after every insert, update or
	 * delete so that slot indices match what is drawn.
	 */
	private ArrayList<HeartRateSensorData> mHRMList;
	private ArrayList<SpdCadSensorData> mCSCList;
	private ArrayList<BikeComData> mBCList;
	
	private AccBCPanel mAccBCPanel;
	private AccCSCPanel mAccCSCPanel;
	private AccOptionsPanel mAccOptionsPanel;
	private AccPickerPanel mAccPickerPanel;
	/**
	 * mPrgDlgPair is non-null only while a pairing scan or first bike-computer setup is pending,
	 * and the scan callbacks use that to ignore results they did not ask for. mPrgDlgUserConnect
	 * is non-null only while a user-requested connect is pending.
	 */
	private ProgressDialog mPrgDlgPair, mPrgDlgUserConnect;
	
	/**
	 * Set when a bike-computer pairing starts. Cleared when the first settings read finishes or
	 * the connection drops, so that only that first read creates a stored record.
	 */
	private boolean mBCFirstSetup = false;
	/**
	 * Describe the connect started from the options panel: which device kind, which stored address
	 * to connect, and which currently connected address must report a disconnect before that
	 * connect is issued.
	 */
	private DTYPE mDTypeUserConnect = DTYPE.UNKNOWN;
	private String mAddressUserConnect = "", mAddressUserDisconnect = "";
	
	private final int COUNT_HRM = 3, COUNT_CSC = 5;
	/**
	 * Slot chosen in the list, or -1 for none. It drives the highlighted row and tells
	 * onOptionsPress which entry the options apply to.
	 */
	private int mIndexHRM = -1, mIndexCSC = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

	    // Assumes the host activity is ActivityMain; the cast fails for any other host.
	    mActivityMain = (ActivityMain)getActivity();
	    mApp = (App)mActivityMain.getApplication();	    
	    mBleWrapper = BleWrapper.getInstance();
	    // Registered here and removed in onDetach, so state changes can arrive while no view
	    // exists yet. onBleDeviceStateChanged guards against that.
	    mBleWrapper.addBleDeviceStateListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    return inflater.inflate(R.layout.fragment_accessories, container, false);
	}
	  
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
	    super.onActivityCreated(savedInstanceState);
	    
	    mImgHRM = (ImageView)getView().findViewById(R.id.img_device_hrm);
	    mBtnPairHRM = (Button)getView().findViewById(R.id.btn_pair_hrm);
	    mBtnPairHRM.setOnClickListener(this);
	    mViewPowerzoneHeartRate = getView().findViewById(R.id.powerzone_hrm);
	    mViewPowerzoneHeartRate.setOnClickListener(this);
	    mTextBpm = (TextView)getView().findViewById(R.id.text_bpm);
	    
	    mViewHRMs = new View[COUNT_HRM];
	    mTextHRMsName = new TextView[COUNT_HRM];
	    mTextHRMsState = new TextView[COUNT_HRM];

		// Slot views are bound by fixed ids, so COUNT_HRM must match the number of hrm rows in the
		// layout.
		mViewHRMs[0] = getView().findViewById(R.id.hrm_1);
		mTextHRMsName[0] = (TextView)getView().findViewById(R.id.text_hrm1_name);
		mTextHRMsState[0] = (TextView)getView().findViewById(R.id.text_hrm1_state);

		mViewHRMs[1] = getView().findViewById(R.id.hrm_2);
		mTextHRMsName[1] = (TextView)getView().findViewById(R.id.text_hrm2_name);
		mTextHRMsState[1] = (TextView)getView().findViewById(R.id.text_hrm2_state);
		
		mViewHRMs[2] = getView().findViewById(R.id.hrm_3);
		mTextHRMsName[2] = (TextView)getView().findViewById(R.id.text_hrm3_name);
		mTextHRMsState[2] = (TextView)getView().findViewById(R.id.text_hrm3_state);
		for (int i = 0; i < COUNT_HRM; i++)
		{
			mViewHRMs[i].setOnClickListener(this);
		}
	    
		mImgCSC = (ImageView)getView().findViewById(R.id.img_device_csc);
	    mBtnPairCSC = (Button)getView().findViewById(R.id.btn_pair_csc);
	    mBtnPairCSC.setOnClickListener(this);
	    mViewPowerzoneCadence = getView().findViewById(R.id.powerzone_cadence);
	    mViewPowerzoneCadence.setOnClickListener(this);
	    mTextRpm = (TextView)getView().findViewById(R.id.text_rpm);

	    mViewCSCs = new View[COUNT_CSC];
	    mTextCSCsName = new TextView[COUNT_CSC];
	    mTextCSCsState = new TextView[COUNT_CSC];
	    
	    // Same fixed binding for the five CSC rows. COUNT_CSC must match the layout.
	    mViewCSCs[0] = getView().findViewById(R.id.csc_1);
	    mTextCSCsName[0] = (TextView)getView().findViewById(R.id.text_csc1_name);
	    mTextCSCsState[0] = (TextView)getView().findViewById(R.id.text_csc1_state);

	    mViewCSCs[1] = getView().findViewById(R.id.csc_2);
	    mTextCSCsName[1] = (TextView)getView().findViewById(R.id.text_csc2_name);
	    mTextCSCsState[1] = (TextView)getView().findViewById(R.id.text_csc2_state);

	    mViewCSCs[2] = getView().findViewById(R.id.csc_3);
	    mTextCSCsName[2] = (TextView)getView().findViewById(R.id.text_csc3_name);
	    mTextCSCsState[2] = (TextView)getView().findViewById(R.id.text_csc3_state);

	    mViewCSCs[3] = getView().findViewById(R.id.csc_4);
	    mTextCSCsName[3] = (TextView)getView().findViewById(R.id.text_csc4_name);
	    mTextCSCsState[3] = (TextView)getView().findViewById(R.id.text_csc4_state);

	    mViewCSCs[4] = getView().findViewById(R.id.csc_5);
	    mTextCSCsName[4] = (TextView)getView().findViewById(R.id.text_csc5_name);
	    mTextCSCsState[4] = (TextView)getView().findViewById(R.id.text_csc5_state);
	    
	    for (int i = 0; i < COUNT_CSC; i++)
	    {
			mViewCSCs[i].setOnClickListener(this);
		}
	    
	    mImgBC = (ImageView)getView().findViewById(R.id.img_device_bc);
	    mBtnBCSetup = (Button)getView().findViewById(R.id.btn_bc_setup);
	    mBtnBCSetup.setOnClickListener(this);
	    mBtnBCForget = (Button)getView().findViewById(R.id.btn_bc_forget);
	    mBtnBCForget.setOnClickListener(this);
	    
	    // The panels are overlays inside this fragment's view. Each reports back to this fragment
	    // through its listener.
	    mAccBCPanel = new AccBCPanel(mActivityMain, getView());
	    mAccBCPanel.setListener(this);
	    mAccCSCPanel = new AccCSCPanel(mActivityMain, getView());
	    mAccCSCPanel.setListener(this);
	    mAccOptionsPanel = new AccOptionsPanel(mActivityMain, getView());
	    mAccOptionsPanel.setListener(this);
	    
	    mAccPickerPanel = new AccPickerPanel(mActivityMain, getView());
	    mAccPickerPanel.setListener(this);
	    
	    // No row starts selected after the view is (re)created.
	    mIndexHRM = -1;
	    mIndexCSC = -1;
	    
	    // Lists must be loaded before updateView, because the view refresh iterates them.
	    updateDeviceList();
	    updateView();
	}
	
	@Override
	public void onDetach() 
	{
		mBleWrapper.removeBleDeviceStateListener(this);
		
		super.onDetach();
	}

	/**
	 * Public so code outside this fragment can refresh a list. The new list is drawn only after
	 * the matching updateView* call.
	 */
	public void updateHRMList()
	{
		mHRMList = mApp.getHRMSensorDataList();
	}

	public void updateCSCList()
	{
		mCSCList = mApp.getCSCSensorDataList();
	}

	public void updateBCList()
	{
		mBCList = mApp.getBCDataList();
	}
	
	private void updateDeviceList()
	{
		updateHRMList();
		updateCSCList();
		updateBCList();
	}
	
	private void updateView()
	{
		updateViewHRM();
		updateViewCSC();
		updateViewBC();
	}
	
	public void updateViewHRM()
	{
		// A negative threshold is shown and offered to the picker as 0; for example, -5 from App
		// displays "0".
		mPowerzoneHeartRate = mApp.getHeartRateAlertThreshold();
		if (mPowerzoneHeartRate < 0)
		{
			mPowerzoneHeartRate = 0;
		}
		mTextBpm.setText(Integer.toString(mPowerzoneHeartRate));

		String addressHRM = "";
		// The address is read only while the wrapper reports the monitor ready. As a result, a
		// stored entry shows "connected" only for a ready device whose address matches, ignoring
		// letter case.
		boolean bHrmReady = mBleWrapper.isDeviceHrmReady();
		if (bHrmReady == true)
		{
			addressHRM = mBleWrapper.getDeviceHrmAddress();
		}
		// Full opacity when a monitor is ready, half opacity otherwise.
		mImgHRM.setImageAlpha(bHrmReady == true ? 255 : 128);
		int i = 0;
		for (HeartRateSensorData data : mHRMList)
		{
			String state = "";
			if (data.macAddress.compareToIgnoreCase(addressHRM) == 0 && bHrmReady == true)
			{
				state = getString(R.string.connected);
			}
			// Filled slots follow list order. Only the slot equal to mIndexHRM is highlighted.
			mViewHRMs[i].setActivated(mIndexHRM == i ? true : false);
			mTextHRMsName[i].setText(data.name);
			mTextHRMsState[i].setText(state);
			
			i++;
		}
		// Slots beyond the list length are blanked. For example, with two stored monitors, slot 2
		// is cleared and unhighlighted.
		for (; i < COUNT_HRM; i++)
		{
			mViewHRMs[i].setActivated(false);
			mTextHRMsName[i].setText("");
			mTextHRMsState[i].setText("");
		}
		// Pairing is offered while fewer than three monitors are stored and disabled once all
		// three slots are used.
		if (mHRMList.size() < 3)
		{
			mBtnPairHRM.setEnabled(true);
		}
		else if (mHRMList.size() == 3)
		{
			mBtnPairHRM.setEnabled(false);
		}
		else if (mHRMList.size() > 3)
		{
			UtilDBG.e("there are more than 3 HRM in the database, not expected");
		}
	}

	/**
	 * Same steps as updateViewHRM, applied to speed/cadence sensors with five slots.
	 */
	public void updateViewCSC()
	{
		mPowerzoneCadence = mApp.getCadenceAlertThreshold();
		if (mPowerzoneCadence < 0)
		{
			mPowerzoneCadence = 0;
		}
		mTextRpm.setText(Integer.toString(mPowerzoneCadence));

		String addressCSC = "";
		boolean bCSCReady = mBleWrapper.isDeviceCSCReady();
		if (bCSCReady == true)
		{
			addressCSC = mBleWrapper.getDeviceCSCAddress();
		}
		mImgCSC.setImageAlpha(bCSCReady == true ? 255 : 128);
		int i = 0;
		for (SpdCadSensorData data : mCSCList)
		{
			String state = "";
			if (data.macAddress.compareToIgnoreCase(addressCSC) == 0 && bCSCReady == true)
			{
				state = getString(R.string.connected);
			}
			mViewCSCs[i].setActivated(mIndexCSC == i ? true : false);
			mTextCSCsName[i].setText(data.name);
			mTextCSCsState[i].setText(state);
			
			i++;
		}
		for (; i < COUNT_CSC; i++)
		{
			mViewCSCs[i].setActivated(false);
			mTextCSCsName[i].setText("");
			mTextCSCsState[i].setText("");
		}
		// Pairing stays enabled until all five CSC slots are filled.
		if (mCSCList.size() < 5)
		{
			mBtnPairCSC.setEnabled(true);
		}
		else if (mCSCList.size() == 5)
		{
			mBtnPairCSC.setEnabled(false);
		}
		else if (mCSCList.size() > 5)
		{
			UtilDBG.e("there are more than 5 CSC in the database, not expected");
		}
	}

	private void updateViewBC()
	{
		boolean bBCReady = mBleWrapper.isDeviceBCReady();
		if (bBCReady == true)
		{
			mBleWrapper.getDeviceBCAddress();
		}
		mImgBC.setImageAlpha(bBCReady == true ? 255 : 128);
		// With no bike computer stored, Setup starts pairing. With one stored, Setup is usable
		// only while that device is ready, because it then reads the settings from it. Forget is
		// enabled whenever a record exists.
		if (mBCList.size() == 0)
		{
			mBtnBCSetup.setEnabled(true);
		}
		else
		{
			mBtnBCSetup.setEnabled(mBleWrapper.isDeviceBCReady());
		}
		mBtnBCForget.setEnabled(mBCList.size() > 0);
		
		if (mBCList.size() > 1)
		{
			UtilDBG.e("there are more than 1 BC in the database, not expected");
		}
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();

		// Only the picker listener is cleared here. The other panels keep this fragment as
		// listener.
		mAccPickerPanel.setListener(null);
	}
	
	@Override
	public void onClick(View v) 
	{
		// Stays true when one of the fixed buttons handled the click. Otherwise the slot arrays
		// are searched. A null view is ignored.
		boolean bHandle = true;
		if (v != null)
		{
			if (v == mBtnPairHRM)
			{
				// The scan listener is set before pairing starts so that results reach onScanHRM.
				// The spinner cannot be cancelled, so it stays until a scan callback closes it.
				mBleWrapper.setScanHRMListener(this);
				mBleWrapper.pairHRM();
				mPrgDlgPair = new ProgressDialog(mActivityMain);
				mPrgDlgPair.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mPrgDlgPair.setMessage(getString(R.string.acc_scan_hrm));
				mPrgDlgPair.setCancelable(false);
				mPrgDlgPair.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mPrgDlgPair.show();
			}
			else if (v == mViewPowerzoneHeartRate)
			{
				// The third argument is -1 because only the wheel picker uses an index.
				mAccPickerPanel.show(AccPickerType.AppPowerzoneHRM, mPowerzoneHeartRate, -1);
			}
			else if (v == mBtnPairCSC)
			{
				mBleWrapper.setScanCSCListener(this);
				mBleWrapper.pairCSC();
				mPrgDlgPair = new ProgressDialog(mActivityMain);
				mPrgDlgPair.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mPrgDlgPair.setMessage(getString(R.string.acc_scan_csc));
				mPrgDlgPair.setCancelable(false);
				mPrgDlgPair.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mPrgDlgPair.show();
			}
			else if (v == mViewPowerzoneCadence)
			{
				mAccPickerPanel.show(AccPickerType.AppPowerzoneCadence, mPowerzoneCadence, -1);
			}
			else if (v == mBtnBCSetup)
			{
				// With nothing stored, this starts first-time setup. The flow continues in
				// onScanBC, then in onBCFirstReadFinished or a DISCONNECTED state event.
				if (mBCList.size() == 0)
				{
					mBleWrapper.setScanBCListener(this);
					mBleWrapper.pairBC();
					
					mBCFirstSetup = true;
					mPrgDlgPair = new ProgressDialog(mActivityMain);
					mPrgDlgPair.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mPrgDlgPair.setMessage(getString(R.string.acc_scan_bc));
					mPrgDlgPair.setCancelable(false);
					mPrgDlgPair.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                mPrgDlgPair.show();
				}
				else if (mBCList.size() == 1 && mBleWrapper.isDeviceBCReady() == true)
				{
					BikeComData bcData = mBCList.get(0);
					// refresh the stored settings from the device
					long[] values = new long[BleDeviceBC.COUNT_VALUES];
					mBleWrapper.getBCSetting(values);
					bcData.fromValues(values);
					mApp.updateBCData(bcData);
					mAccBCPanel.show(bcData);
				}
			}
			else if (v == mBtnBCForget)
			{
				// The device is disconnected before its record is deleted, then the list and
				// buttons are refreshed.
				if (mBCList.size() > 0)
				{
					if (mBleWrapper.isDeviceBCDisconnected() == false)
					{
						mBleWrapper.disconnectDeviceBC();
					}
					mApp.deleteBCData(mBCList.get(0));
					updateBCList();
					updateViewBC();
				}
			}
			else 
			{
				bHandle = false;
			}
			
			if (bHandle == false)
			{
				for (int i = 0; i < COUNT_HRM; i++)
				{
					if (mViewHRMs[i] == v)
					{
						// A tap on an empty slot is still counted as handled, but it opens
						// nothing. For example, with two monitors stored, tapping slot 2 has no
						// effect.
						if (mHRMList.size() > i)
						{
							// The slot is recorded and highlighted first, so onOptionsPress knows
							// which entry the chosen option applies to.
							mIndexHRM = i;
							updateViewHRM();
							
							boolean bIsConnected = false;
							if (mBleWrapper.isDeviceHrmReady() == true)
							{
								// The options panel offers disconnect-style choices only when this
								// slot's address matches the ready monitor, ignoring case.
								if (mBleWrapper.getDeviceHrmAddress().compareToIgnoreCase(mHRMList.get(i).macAddress) == 0)
								{
									bIsConnected = true;
								}
							}
							mAccOptionsPanel.show(AccOptionsType.HRM, bIsConnected);
						}
						bHandle = true;
						break;
					}
				}
			}
			
			if (bHandle == false)
			{
				for (int i = 0; i < COUNT_CSC; i++)
				{
					if (mViewCSCs[i] == v)
					{
						// Same slot handling as for monitors, applied to the five CSC rows.
						if (mCSCList.size() > i)
						{
							mIndexCSC = i;
							updateViewCSC();

							boolean bIsConnected = false;
							if (mBleWrapper.isDeviceCSCReady() == true)
							{
								if (mBleWrapper.getDeviceCSCAddress().compareToIgnoreCase(mCSCList.get(i).macAddress) == 0)
								{
									bIsConnected = true;
								}
							}
							mAccOptionsPanel.show(AccOptionsType.CSC, bIsConnected);
						}
						bHandle = true;
						break;
					}
				}
			}
			
			if (bHandle == false)
			{
				UtilDBG.e("onClick, a View is clicked, but unexpected");
			}
		}
	}

	@Override
	public void onBleDeviceStateChanged(DTYPE type, String address, BDevState state) 
	{
		// Only events for the device kind of a pending user connect are considered.
		if (mPrgDlgUserConnect != null && mDTypeUserConnect == type)
		{
			boolean bClosePrgDlgUserConnect = false;
			if (state == BDevState.DISCONNECTED)
			{
				// This is the old device finishing its disconnect. The requested device is
				// connected only now, and the disconnect address is cleared so a later drop of the
				// target counts as a failure.
				if (address.compareToIgnoreCase(mAddressUserDisconnect) == 0)
				{
					mAddressUserDisconnect = "";
					if (mDTypeUserConnect == DTYPE.HEART_RATE)
					{
						mBleWrapper.connectDeviceHrm(mAddressUserConnect);
					}
					else if (mDTypeUserConnect == DTYPE.CYCLE_SPEED_CADENCE)
					{
						mBleWrapper.connectDeviceCSC(mAddressUserConnect);
					}
				}
				else if (address.compareToIgnoreCase(mAddressUserConnect) == 0)
				{
					// connection failure
					bClosePrgDlgUserConnect = true;
				}
			}
			else if (state == BDevState.DISCOVERED)
			{
				// Connection success is taken as the target reaching DISCOVERED.
				if (address.compareToIgnoreCase(mAddressUserConnect) == 0)
				{
					bClosePrgDlgUserConnect = true;
				}
			}
			
			if (bClosePrgDlgUserConnect == true)
			{
				// Resets all user-connect state so that later events for this type are not
				// mistaken for this request.
				mPrgDlgUserConnect.dismiss();
				mPrgDlgUserConnect = null;
				mDTypeUserConnect = DTYPE.UNKNOWN;
				mAddressUserConnect = "";
				mAddressUserDisconnect = "";
			}
		}
		
		// A restored fragment hears the wrapper before its views exist; onActivityCreated fills
		// them in.
		if (getView() == null)
			return;
		switch (type) 
		{
			case HEART_RATE:
				updateViewHRM();
				break;
			case CYCLE_SPEED_CADENCE:
				updateViewCSC();
				break;
			case BIKE_COMPUTER:
				// During first setup with nothing stored yet, a disconnect means the new bike
				// computer could not be reached. The view is not refreshed in that case, because
				// no record exists.
				if (mBCFirstSetup == true && mBCList.size() == 0)
				{
					if (state == BDevState.DISCONNECTED)
					{
						// could not connect to the bc device
						Toast.makeText(mApp, R.string.acc_no_new_devices_found, Toast.LENGTH_LONG).show();
						mBCFirstSetup = false;
						if (mPrgDlgPair != null)
						{
							mPrgDlgPair.cancel();
							mPrgDlgPair = null;
						}
					}
				}
				else
				{
					// Outside first setup, bike-computer events only refresh the indicator and
					// buttons.
					updateViewBC();
				}
				break;
			default:
				UtilDBG.e("acc, onBleDeviceStateChanged, unexpected type");
				break;
		}
	}

	@Override
	public void onScanHRM(List<ScanDevice> results) 
	{
		// A null dialog means no scan from this screen is pending, so stray results are dropped.
		if (mPrgDlgPair != null)
		{
			mPrgDlgPair.cancel();
			mPrgDlgPair = null;
		}
		else
		{
			return;
		}
		
		// Detaching the listener makes each pair request produce at most one handling of results.
		mBleWrapper.setScanHRMListener(null);
		boolean bNothingNew = true;
		for (final ScanDevice result : results)
		{
			// check if it is registered
			boolean bNew = true;
			for (HeartRateSensorData sensorInDB : mHRMList)
			{
				// A device is new when no stored entry has the same address, ignoring case.
				if (result.getAddress().compareToIgnoreCase(sensorInDB.macAddress) == 0)
				{
					bNew = false;
					break;
				}
			}
			if (bNew == false)
			{
				continue;
			}
			bNothingNew = false;

			// Only the first new device gets a naming dialog; the loop ends after it. The record
			// is written only when the dialog's button is pressed, so dismissing it some other way
			// stores nothing.
			final DlgEdit dlg = new DlgEdit(mActivityMain);
			dlg.setStrings(getString(R.string.acc_hrm_pair_title), getString(R.string.acc_hrm_pair_message), "", getString(R.string.acc_hrm_pair_hint));
			dlg.setButtonClick(null, new OnClickListener() { @Override public void onClick(View arg0)
			{
				HeartRateSensorData sensor = new HeartRateSensorData();
				sensor.macAddress = result.getAddress();
				sensor.name = dlg.getEditString();
				
				mApp.insertHRMSensorData(sensor);
				updateHRMList();
				updateViewHRM();
				
				dlg.dismiss();
			}});
			dlg.show();
			break;
		}
		// Also reached when the scan returned no devices at all.
		if (bNothingNew == true)
		{
			// no unregistered heart rate sensor found
			Toast.makeText(mApp, R.string.acc_no_new_devices_found, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onScanCSC(List<ScanDevice> results) 
	{
		if (mPrgDlgPair != null)
		{
			mPrgDlgPair.cancel();
			mPrgDlgPair = null;
		}
		else
		{
			return;
		}

		mBleWrapper.setScanCSCListener(null);
		boolean bNothingNew = true;
		for (final ScanDevice result : results)
		{
			// check if it is registered
			boolean bNew = true;
			for (SpdCadSensorData sensorInDB : mCSCList)
			{
				if (result.getAddress().compareToIgnoreCase(sensorInDB.macAddress) == 0)
				{
					bNew = false;
					break;
				}
			}
			if (bNew == false)
			{
				continue;
			}
			bNothingNew = false;

			// A new sensor starts with the default name and a zero circumference. Its panel is
			// opened with bInitSensor true, so onCSCSave inserts it rather than updating.
			SpdCadSensorData sensor = new SpdCadSensorData();
			sensor.macAddress = result.getAddress();
			sensor.name = getString(R.string.acc_csc_pair_hint);
			sensor.circum = 0;
			sensor.circumIndex = 0;
			mAccCSCPanel.show(sensor, true);
			break;
		}
		if (bNothingNew == true)
		{
			// no unregistered speed/cadence sensor found
			Toast.makeText(mApp, R.string.acc_no_new_devices_found, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onScanBC(List<ScanDevice> results)
	{
		// Only one batch of results is handled per pair request.
		mBleWrapper.setScanBCListener(null);
		if (mBCList.size() == 0) 
		{
			if (results.size() > 0)
			{
				for (final ScanDevice result : results)
				{
					UtilDBG.i(result.getAddress());
					// Connects only the first result. The command listener is registered so that
					// onBCFirstReadFinished can store the device once its settings are read. The
					// pairing spinner stays open until then.
					mBleWrapper.connectDeviceBC(result.getAddress());
					mBleWrapper.setBCCommandListener(this);
					break;
				}
			}
			else
			{
				// no bc device found
				if (mPrgDlgPair != null)
				{
					// The spinner is closed here only when nothing was found. Otherwise it waits
					// for the read or a disconnect.
					mPrgDlgPair.cancel();
					mPrgDlgPair = null;
				}
				Toast.makeText(mApp, R.string.acc_no_new_devices_found, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// not expected, check UI product spec.
			UtilDBG.e("onScanBC, not expected, check UI product spec.");
		}
	}
	
	@Override
	public void onBCFirstReadFinished() 
	{
		// Ignored unless a first setup is in progress, so later reads cannot insert duplicate
		// records.
		if (mBCFirstSetup == true)
		{
			mBCFirstSetup = false;
			// The wrapper keeps no hold on this fragment once the setup is read.
			mBleWrapper.setBCCommandListener(null);

			BikeComData bcData = new BikeComData();
			long[] values = new long[BleDeviceBC.COUNT_VALUES];
			// Reads the settings fetched from the device into a fixed-size array, then builds the
			// new record from them together with the device address and a fresh current trip.
			mBleWrapper.getBCSetting(values);
			
			bcData.macAddress = mBleWrapper.getDeviceBCAddress();
			bcData.initCurrentTrip();
			bcData.fromValues(values);
			mApp.insertBCData(bcData);
			updateBCList();
			updateViewBC();
			// The panel opens on the stored record so the user can adjust the settings right away.
			mAccBCPanel.show(bcData);
			
			if (mPrgDlgPair != null)
			{
				mPrgDlgPair.cancel();
				mPrgDlgPair = null;
			}
		}		
	}

	@Override
	public void onBCSyncTripFinish() 
	{
	}
	
	@Override
	public void onBCPress(AccBCPress press, int value) 
	{
		// Each bike-computer field opens the picker with a type that tells onPickerDone which
		// panel value to update.
		switch (press) 
		{
		case PZ_HRM:
			mAccPickerPanel.show(AccPickerType.BCPowerzoneHRM, value, -1);
			break;
		case PZ_CADENCE:
			mAccPickerPanel.show(AccPickerType.BCPowerzoneCadence, value, -1);
			break;
		case WHEEL_BIKE_A:
			mAccPickerPanel.show(AccPickerType.BCBike1Wheel, value, -1);
			break;
		case WHEEL_BIKE_B:
			mAccPickerPanel.show(AccPickerType.BCBike2Wheel, value, -1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBCSave(BikeComData data) 
	{
		// send the settings to the bike computer
		long[] value = new long[BleDeviceBC.COUNT_VALUES];
		data.toValues(value);
		mBleWrapper.setBCSetting(value, new UtilCalendar(UtilTZ.getDefaultTZ()));
	}
	
	@Override
	public void onPickerDone(AccPickerType type, int value, int index) 
	{
		switch (type) 
		{
		// App-level thresholds are saved at once and pushed to the ride view. Values for the bike
		// computer or a CSC sensor are only returned to their open panel, which persists them on
		// its own save.
		case AppPowerzoneHRM:
			mApp.setHeartRateAlertThreshold(value);
			mApp.updateRideViewPowerZones();
			updateView();
			break;
		case AppPowerzoneCadence:
			mApp.setCadenceAlertThreshold(value);
			mApp.updateRideViewPowerZones();
			updateView();
			break;
		case BCPowerzoneHRM:
			mAccBCPanel.updatePZ(AccBCPress.PZ_HRM, value);
			break;
		case BCPowerzoneCadence:
			mAccBCPanel.updatePZ(AccBCPress.PZ_CADENCE, value);
			break;
		case CSCBikeWheel:
			mAccCSCPanel.updateCircum(value, index);
			break;
		case BCBike1Wheel:
			mAccBCPanel.updateWheel(AccBCPress.WHEEL_BIKE_A, value);
			break;
		case BCBike2Wheel:
			mAccBCPanel.updateWheel(AccBCPress.WHEEL_BIKE_B, value);
			break;
		default:
			break;
		}
	}

	@Override
	public void onOptionsPress(AccOptionsType type, AccOptionsResult result) 
	{
		String strAddressDB = "";
		String strAddressCurrent = "";
		switch (type) 
		{
		case HRM:
			// The selected slot's stored address is resolved first. The current address is filled
			// only while a device of that kind is not disconnected, so the actions below can
			// compare the two.
			if (mIndexHRM >= 0 && mIndexHRM < mHRMList.size())
			{
				strAddressDB = mHRMList.get(mIndexHRM).macAddress;
				if (mBleWrapper.isDeviceHrmDisconnected() == false)
				{
					strAddressCurrent = mBleWrapper.getDeviceHrmAddress();
				}
			}
			else
			{
				// not expected
				UtilDBG.e("onOptionsPress, HRM, out of range");
			}
			break;
		case CSC:
			if (mIndexCSC >= 0 && mIndexCSC < mCSCList.size())
			{
				strAddressDB = mCSCList.get(mIndexCSC).macAddress;
				if (mBleWrapper.isDeviceCSCDisconnected() == false)
				{
					strAddressCurrent = mBleWrapper.getDeviceCSCAddress();
				}
			}
			else
			{
				// not expected
				UtilDBG.e("onOptionsPress, CSC, out of range");
			}
			break;
		default:
			// not expected
			UtilDBG.e("onOptionsPress, device type unexpected");
			// An unknown type returns before any action runs, leaving the selected index in place.
			return;
		}

		switch (result) 
		{
		case Connect:
			mDTypeUserConnect = DTYPE.UNKNOWN;
			String strMessage = "";
			switch (type) 
			{
				case HRM:
					mDTypeUserConnect = DTYPE.HEART_RATE;
					strMessage = getString(R.string.acc_connect_hrm);
					break;
				case CSC:
					mDTypeUserConnect = DTYPE.CYCLE_SPEED_CADENCE;
					strMessage = getString(R.string.acc_connect_csc);
					break;
				default:
					break;
			}
			
			if (strAddressDB.length() > 0)
			{
				// Connecting the device that is already connected does nothing. Otherwise, an
				// existing connection is dropped first, and onBleDeviceStateChanged issues the
				// connect when that drop is reported.
				if (strAddressCurrent.compareToIgnoreCase(strAddressDB) != 0)
				{
					// connect to new device
					mAddressUserConnect = strAddressDB;
					mAddressUserDisconnect = "";
					if (strAddressCurrent.length() > 0)
					{
						// disconnect the old device
						mAddressUserDisconnect = strAddressCurrent;
						if (mDTypeUserConnect == DTYPE.HEART_RATE)
						{
							mBleWrapper.disconnectDeviceHrm();
						}
						else if (mDTypeUserConnect == DTYPE.CYCLE_SPEED_CADENCE)
						{
							mBleWrapper.disconnectDeviceCSC();
						}
					}
					else
					{
						// connect directly
						if (mDTypeUserConnect == DTYPE.HEART_RATE)
						{
							mBleWrapper.connectDeviceHrm(mAddressUserConnect);
						}
						else if (mDTypeUserConnect == DTYPE.CYCLE_SPEED_CADENCE)
						{
							mBleWrapper.connectDeviceCSC(mAddressUserConnect);
						}
					}
					
					// The blocking spinner marks a pending connect. onBleDeviceStateChanged closes
					// it on success or on the target's disconnect.
					mPrgDlgUserConnect = new ProgressDialog(mActivityMain);
					mPrgDlgUserConnect.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mPrgDlgUserConnect.setMessage(strMessage);
					mPrgDlgUserConnect.setCancelable(false);
					mPrgDlgUserConnect.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                mPrgDlgUserConnect.show();
				}
			}
			break;
		case Disconnect:
			// disconnect current device
			if (strAddressCurrent.compareToIgnoreCase(strAddressDB) == 0)
			{
				switch (type) 
				{
					case HRM:
						mBleWrapper.disconnectDeviceHrm();
						break;
					case CSC:
						mBleWrapper.disconnectDeviceCSC();
						break;
					default:
						break;
				}
			}
			break;
		case EditName:
			if (type == AccOptionsType.HRM)
			{
				// Renaming happens in a dialog. The record is updated only when its button is
				// pressed.
				final HeartRateSensorData sensor = mHRMList.get(mIndexHRM);
				final DlgEdit dlg = new DlgEdit(mActivityMain);
				dlg.setStrings(getString(R.string.app_name), getString(R.string.acc_options_editname), sensor.name, "");
				dlg.setButtonClick(null, new OnClickListener() { @Override public void onClick(View arg0)
				{
					 sensor.name = dlg.getEditString();
					 mApp.updateHRMSensorData(sensor);
					 updateHRMList();
					 updateViewHRM();
					 dlg.dismiss();
				}});
				dlg.show();
			}
			break;
		case Delete:
			if (type == AccOptionsType.HRM)
			{
				// The selected monitor is disconnected before its record is deleted when it is the
				// one currently connected.
				if (strAddressCurrent.compareToIgnoreCase(strAddressDB) == 0)
				{
					mBleWrapper.disconnectDeviceHrm();
				}
				final HeartRateSensorData sensor = mHRMList.get(mIndexHRM);
				if (sensor != null)
				{
					mApp.deleteHRMSensorData(sensor);
					updateHRMList();
					updateViewHRM();
				}
			}
			break;
		case Edit:
			if (type == AccOptionsType.CSC)
			{
				// Opens the CSC panel in edit mode (bInitSensor false), so a save updates the
				// record and a delete removes it.
				final SpdCadSensorData sensor = mCSCList.get(mIndexCSC);
				mAccCSCPanel.show(sensor, false);
			}
			break;
		default:
			break;
		}

		// After any option, the selection is cleared and the list redrawn to remove the highlight.
		switch (type) 
		{
		case HRM:
			mIndexHRM = -1;
			updateViewHRM();
			break;
		case CSC:
			mIndexCSC = -1;
			updateViewCSC();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCSCPressWheel(int wheel, int index) 
	{
		// The picker receives both the wheel value and its index and returns both through
		// onPickerDone.
		mAccPickerPanel.show(AccPickerType.CSCBikeWheel, wheel, index);
	}

	@Override
	public void onCSCSave(boolean bInitSensor, SpdCadSensorData sensor, boolean bModified) 
	{
		// A sensor from a scan is inserted even if unchanged. An existing one is written back only
		// when the panel reports a modification.
		if (bInitSensor == true)
		{
			mApp.insertCSCSensorData(sensor);
			updateCSCList();
			updateViewCSC();
		}
		else if (bModified == true)
		{
			mApp.updateCSCSensorData(sensor);
			updateCSCList();
			updateViewCSC();
		}
	}

	@Override
	public void onCSCDelete(boolean bInitSensor, SpdCadSensorData sensor) 
	{
		// A sensor that came from a scan and was never saved has no record, so deleting it only
		// closes the panel. A stored sensor is removed, and it is disconnected if it is the ready
		// one.
		if (bInitSensor == false)
		{
			mApp.deleteCSCSensorData(sensor);
			if (mBleWrapper.isDeviceCSCReady() == true)
			{
				if (mBleWrapper.getDeviceCSCAddress().compareToIgnoreCase(sensor.macAddress) == 0)
				{
					mBleWrapper.disconnectDeviceCSC();
				}
			}
			updateCSCList();
			updateViewCSC();
		}
	}
}
