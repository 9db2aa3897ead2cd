/*
 * Shows one past ride as a dialog with two child fragments, a detail page and a diagram page,
 * switched by a radio group. setRideDataDetail must supply the ride index and route before
 * onActivityCreated, which builds both children from them and then selects the detail tab. Every
 * radio change runs through updateMode into a child fragment transaction. The title and subtitle
 * come from App's trip history, and the share and options buttons act on whichever child is
 * visible.
 */
package com.talnovik.panobike.dialogfragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilLocale;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.data.TripData;
import com.talnovik.panobike.fragment.FragmentHistoryDiagram;
import com.talnovik.panobike.fragment.FragmentHistoryRideDataDetail;

import java.util.ArrayList;

public class DFHistoryDetail extends DFBase implements View.OnClickListener  {

	private FragmentHistoryRideDataDetail mFDetail;
	private FragmentHistoryDiagram mFDiagram;
	public final String TAB_HISTORY_DETAIL = "DETAIL";
	public final String TAB_HISTORY_DIAGRAM = "DIAGRAM";
	
    public final int MODE_NONE = -1;
    public final int MODE_DETAIL = 1;
    public final int MODE_DIAGRAM = 2;
    
    /**
     * Starts at MODE_NONE so the first tab selection always counts as a change and places a
     * fragment.
     */
    private int mCurrentMode = MODE_NONE;
    
	private RadioGroup mRGHistory;
	private int mIndexCurrentRide = 0;
	private ArrayList<LatLng> mListRideRoute;


	@Override
	DLGID getDialogId() { return DLGID.HISTORY_DETAIL; }
	@Override
	int getDialogTheme() { return R.style.MXWThemeDF; }
	@Override
	void readData() {}
	@Override
	void saveData() {}
	@Override
	public void updateView() {	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		UtilDBG.logMethod();

		View view = inflater.inflate(R.layout.df_history_detail, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		mApp = (App) mActivity.getApplication();
		
		View view = getView();
		
		mRGHistory = (RadioGroup) view.findViewById(R.id.rg_history);
		// The listener is registered before initView checks the detail button, so that check
		// triggers the first fragment replacement.
		mRGHistory.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup rgMode, int iID) {
				updateMode();
				
			}
		});
		
		// Both children must exist before initView runs, since its first check replaces the frame
		// with mFDetail at once.
		mFDetail = FragmentHistoryRideDataDetail.newInstance(mIndexCurrentRide, mListRideRoute);
		mFDiagram = FragmentHistoryDiagram.newInstance(mIndexCurrentRide, mListRideRoute);
		
		initView();
		
		view.findViewById(R.id.btn_share_history).setOnClickListener(this);
		view.findViewById(R.id.btn_history_options).setOnClickListener(this);
		
		setupButtons(view);
		
		
		setupTitle();
	}
	
	private void initView(){
		mRGHistory.check(R.id.rgb_history_detail);
		
		TripData currentDeviceOfTrip = mApp.getTripHistory(mIndexCurrentRide);
		String deviceName = currentDeviceOfTrip.deviceName;
		// Trips not recorded by an Android or iPhone device get no tab switch, leaving only the
		// detail page that the check above placed.
		if(!deviceName.equals(TripData.DEVICE_ANDROID) && !deviceName.equals(TripData.DEVICE_IPHONE)){
			mRGHistory.setVisibility(View.GONE);
		}else {
			mRGHistory.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void setupTitle(){
        TripData currentDeviceOfTrip = mApp.getTripHistory(mIndexCurrentRide);
        setTitle(currentDeviceOfTrip.name);

        StringBuilder sb = new StringBuilder(64);
        // Phone-recorded trips show the start date and time in YMDHM, then " - ", then the end
        // time in HM; other trips show only the end in YMDHM.
        if(currentDeviceOfTrip.deviceName.equals(TripData.DEVICE_ANDROID) || currentDeviceOfTrip.deviceName.equals(TripData.DEVICE_IPHONE)) {
            sb.append(UtilLocale.unixTimeToString(currentDeviceOfTrip.beginDate_unix, UtilLocale.DateFmt.YMDHM));
            sb.append(" - ").append(UtilLocale.unixTimeToString(currentDeviceOfTrip.endDate_unix, UtilLocale.DateFmt.HM));
        } else {
            sb.append(UtilLocale.unixTimeToString(currentDeviceOfTrip.endDate_unix, UtilLocale.DateFmt.YMDHM));
        }

       TextView txtSubTitle = (TextView) getView().findViewById(R.id.text_sub_title);
       if(txtSubTitle != null){
           txtSubTitle.setText(sb.toString());
       }
	}
	
	private void updateMode() {
		UtilDBG.d("[RYAN] FragmentHistoryTab >> updateMode()");
		int id = mRGHistory.getCheckedRadioButtonId();
		int iNewMode = MODE_NONE;
		
		switch (id) {
		case R.id.rgb_history_detail:
			iNewMode = MODE_DETAIL;
			break;
		case R.id.rgb_history_diagram:
			iNewMode = MODE_DIAGRAM;
			break;

		default:
			UtilDBG.e("FragmentHistoryTab updateMode, rg as unexpected");
			break;
		}

		// Skipping an unchanged mode avoids replacing the same fragment with itself.
		if(mCurrentMode != iNewMode) {
			mCurrentMode = iNewMode;
			updateFrameLayout();
		}
	}
	
	private void updateFrameLayout() {
    	
    	FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    	
    	switch (mCurrentMode) {
		case MODE_DETAIL:
			UtilDBG.d("[RYAN] FragmentHistoryTab >> MODE_DETAIL");
			transaction.replace(R.id.frame_history, mFDetail, TAB_HISTORY_DETAIL);
			break;
		case MODE_DIAGRAM:
			UtilDBG.d("[RYAN] FragmentHistoryTab >> MODE_DIAGRAM");
			transaction.replace(R.id.frame_history, mFDiagram, TAB_HISTORY_DIAGRAM);
			break;
	
		default:
			UtilDBG.e("FTrend updateFrameLayout, current mode unexpected");
			break;
		}
    	
    	// Each switch goes on the child back stack, and executePendingTransactions applies the
    	// commit at once rather than later on the main thread.
    	transaction.addToBackStack(null);
		transaction.commit();
		getChildFragmentManager().executePendingTransactions();
	}
	
	public void setRideDataDetail(int iIndex, ArrayList<LatLng> listRideRoute) {
		this.mIndexCurrentRide = iIndex;
		this.mListRideRoute = listRideRoute;
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_share_history:
			// When the detail fragment is not visible, the diagram fragment is taken to be the one
			// shown.
			if(mFDetail.isVisible())
				mFDetail.doShare();
			else
				mFDiagram.doShare();
			break;
		case R.id.btn_history_options:
			(mFDetail.isVisible() ? mFDetail : mFDiagram).showMenuOptions();
			break;
		}
		
	}
}
