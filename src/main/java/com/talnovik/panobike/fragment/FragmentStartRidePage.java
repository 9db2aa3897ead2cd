/*
 * Base class for the pages of the ride screen: it picks up the host activity, application and BLE
 * wrapper in onCreate and inflates whichever layout its subclass chose. Pages receive ride data
 * updates through RideDataCenter.OnDataUpdatedListener, which subclasses implement.
 */
package com.talnovik.panobike.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrenor.ble.BleWrapper;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.RideDataCenter;

public abstract class FragmentStartRidePage extends Fragment
implements RideDataCenter.OnDataUpdatedListener{

	//general
	protected static final String LAYOUT_RES_ID = "layout_res_id";

	//application services
	protected ActivityMain mActivityMain;
	protected App mApp;
	protected BleWrapper mBleWrapper = null;
	
	protected int miResIdLayoutFile;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The casts require the host to be ActivityMain and the application to be App; fields are
        // set here, so they are null before onCreate.
        mActivityMain = (ActivityMain)getActivity();
        mApp = (App)mActivityMain.getApplication();

        mBleWrapper = BleWrapper.getInstance();
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, 
                             final ViewGroup container, 
                             final Bundle savedInstanceState) {
    	
        // A subclass must set miResIdLayoutFile in its own onCreate, after calling super, for this
        // to inflate the right layout.
        return inflater.inflate(miResIdLayoutFile, container, false);
    }
    
    /**
     * Empty hook that pages can override to restyle for day or night mode.
     */
    public void updateDayNightUI(){}
}
