/*
 * Shows a ride's route on a map and, on confirm, builds one image from the dialog layout with a
 * map snapshot drawn over it, stored in ActivityMain's route screenshot. fillInData must be called
 * before the activity is created, because initMapFragment reads the ride index and route then. The
 * map is Google or Baidu depending on ActivityMain's current SDK. saveData requests a snapshot;
 * onSnapshotReady composes the image, refreshes the optional DFShareToFacebook and dismisses the
 * dialog.
 */
package com.talnovik.panobike.dialogfragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.map.BaiduHistoryMap;
import com.talnovik.panobike.map.GoogleHistoryMap;
import com.talnovik.panobike.map.MapAdapter;
import com.talnovik.panobike.map.MapConst;
import com.talnovik.panobike.map.OnMapCallback;
import com.talnovik.panobike.ui.MapTypeSpinnerAdapter;

import java.util.ArrayList;

public class DFShareNewMapRoute extends DFBase implements OnMapCallback {
	// member
	private View mRootView;
	private Spinner mSpnMapType;
	private FrameLayout mFrameLayMapContainer;
	private MapAdapter mPanobikeMap;
	/**
	 * -1 means no ride was given, so the map is created without ride detail.
	 */
	protected int miIndexThisRideData = -1;
	protected ArrayList<LatLng> mLatLngArrRideRoute;
	private DFShareToFacebook mDFShareToFacebook;

	@Override
	DLGID getDialogId() {
		return DLGID.SHARE_NEW_ROUTE;
	}

	@Override
	int getDialogTheme() {
		return R.style.MXWThemeDF;
	}

	@Override
	void readData() {
	}

	@Override
	void saveData() {
		makeScreenshotAndGoBack();
	}

	@Override
	public void updateView() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.df_share_new_map_route, container, false);
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Get context
		mActivity = getActivity();
		mApp = (App) mActivity.getApplication();

		// init map fragment
		initMapFragment();
		attachMapFragment();

		// init map type 
		CharSequence[] listMapType = getResources().getStringArray(R.array.fragment_start_ride_map_map_type_list);
		mSpnMapType = (Spinner) getView().findViewById(R.id.spnMapType);
		MapTypeSpinnerAdapter mapTypeSpnAdapter =
				new MapTypeSpinnerAdapter(
						mActivity,
						R.layout.map_type_spinner_item, 
						listMapType, 
						mSpnMapType);
		mapTypeSpnAdapter.setDropDownViewResource(R.layout.map_type_spinner_dropdown_item);
		mSpnMapType.setAdapter(mapTypeSpnAdapter);
		mSpnMapType.setOnItemSelectedListener(spnMapTypeOnItemSelected);

		// member
		mFrameLayMapContainer = (FrameLayout) getView().findViewById(R.id.frameLayMapContainer);

		// setup buttons
		mDismissAfterOK = false;
		setupButtons(getView());
		setTitle(R.string.history_detail_menu_item_share_to_facebook);
	}

	public void setDFShareToFacebook(DFShareToFacebook dlg) {
		mDFShareToFacebook = dlg;
	}
	
	private void initMapFragment() {
		if (((ActivityMain)mActivity).getCurrentMapSDK() == MapConst.MapSDK.GOOGLE) {
			mPanobikeMap = new GoogleHistoryMap(
					mApp,
					(ActivityMain) mActivity,
					this);
		} else {
			mPanobikeMap = new BaiduHistoryMap(
					mApp,
					(ActivityMain) mActivity,
					this);
		}
		// The route list is passed only together with a valid index; a null route with a set index
		// still reaches fillInRideDataDetail.
		if (miIndexThisRideData != -1) {
			mPanobikeMap.fillInRideDataDetail(
					miIndexThisRideData, mLatLngArrRideRoute);
		}
	}

	private void attachMapFragment() {
		mPanobikeMap.attachMap(getChildFragmentManager(), R.id.frameLayMapContainer);
	}

	private void detachMapFragment() {
		// Skipped while the activity is finishing.
		if (!mActivity.isFinishing()) {
			mPanobikeMap.detachMap(getChildFragmentManager());
		}
	}

	@Override
	public void onDestroyView() {
		if (mPanobikeMap != null) {
			// Clears the map's callback before detaching the map, then lets the base class destroy
			// the view.
			mPanobikeMap.setOnMapCallback(null);
		}
		detachMapFragment();
		super.onDestroyView();
	}	

	private AdapterView.OnItemSelectedListener spnMapTypeOnItemSelected = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position,
				long id) {
			if (mPanobikeMap != null) {
				// The spinner position is passed as the map type index, so the string array's
				// order must match what updateMapType expects.
				mPanobikeMap.updateMapType(position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	public void fillInData(int iIndexRideData, ArrayList<LatLng> latLngArrRideRoute) {
		miIndexThisRideData = iIndexRideData;
		mLatLngArrRideRoute = latLngArrRideRoute;
	}
	
	private void makeScreenshotAndGoBack() {
		if (mPanobikeMap != null) {
			// The result comes back through onSnapshotReady; with no map nothing is requested and
			// the dialog stays open.
			mPanobikeMap.snapShot();
		}
	}
	
	@Override
	public void onMapClick() {
	}
	
    @Override
    public void onSnapshotReady(Bitmap snapshot) {
		// combine the map & the background view into one image
		View viewRoot = mRootView.findViewById(R.id.layout_share_new_route);
		((ActivityMain)mActivity).setRouteScreenShot(viewRoot);
		Canvas canvas = new Canvas(((ActivityMain)mActivity).getRouteScreenShot());
		viewRoot.draw(canvas);
		// The whole layout is drawn first, then the map snapshot over it at the map frame's x and
		// y offset within its parent.
		canvas.drawBitmap(snapshot, 
				mFrameLayMapContainer.getX(),
				mFrameLayMapContainer.getY(),
				null);
		
		if (mDFShareToFacebook != null) {
			mDFShareToFacebook.updateControls();
		}
		// go back
		getDialog().dismiss();
    }	
}
