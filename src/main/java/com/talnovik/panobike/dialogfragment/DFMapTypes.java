/*
 * Lets the user choose between the Google and Baidu map SDKs, one ViewPager page each, with a dot
 * indicator following the page. onActivityCreated reads the current SDK from ActivityMain and
 * builds both FMapTypeSettingPage instances with a back reference to this dialog. A page calls
 * updateSelected when picked, which clears the other page and tells ActivityMain to switch.
 * getCurrentMapType returns the SDK last read or chosen.
 */
package com.talnovik.panobike.dialogfragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.R;
import com.talnovik.panobike.fragment.FMapTypeSettingPage;
import com.talnovik.panobike.map.MapConst.MapSDK;
import com.talnovik.panobike.ui.ViewDotProgress;

public class DFMapTypes extends DFBase  {
	
	private ViewPager       mViewPager;
	private ViewDotProgress mDotProgress;
	private final int       SIZE = 2;
	
	private MapSDK          mCurrentMapSDK;
	
	/**
	 * Pages are kept here so updateSelected can reach the other page; they are the instances the
	 * adapter shows.
	 */
	private FMapTypeSettingPage[] mPages = new FMapTypeSettingPage[SIZE] ;
	
	public DFMapTypes() {}

	@Override
	DLGID getDialogId() {		
		return DLGID.MAP_TYPES;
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
	}

	@Override
	public void updateView() {}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.df_setting_preferences, container);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();

		// getCurrentMapType returns this value until updateSelected replaces it.
		mCurrentMapSDK = ((ActivityMain)mActivity).getCurrentMapSDK();

		View rootView = getView();

		// create pages
		mPages[0] = FMapTypeSettingPage.newInstance(MapSDK.GOOGLE);
		mPages[0].setDFMapTypes(this);

		// Google holds index 0 and Baidu index 1, and updateSelected relies on this order to find
		// the page to clear.
		mPages[1] = FMapTypeSettingPage.newInstance(MapSDK.BAIDU);
		mPages[1].setDFMapTypes(this);

		// init view pager
		mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		PagerAdapter pagerAdapter = new PagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(pagerAdapter);        
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{
			@Override
			public void onPageScrollStateChanged(int podsition) {}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels)	{}

			@Override
			public void onPageSelected(int position) 
			{
				mDotProgress.setProgress(position);
			}

		});

		// Dots	
		mDotProgress = (ViewDotProgress) rootView.findViewById(R.id.dot_progress);
		mDotProgress.setSize(SIZE);
		mDotProgress.setProgress(0);

		setTitle(R.string.setting_map_type);
        setupButtons(rootView);
	}

	public MapSDK getCurrentMapType() {
		return mCurrentMapSDK;
	}
	
	public void updateSelected(MapSDK mapType) {
		mCurrentMapSDK = mapType;
		// Choosing GOOGLE clears the page at index 1 (Baidu) and choosing BAIDU clears index 0
		// (Google); any other value only updates the stored SDK and is still passed on to
		// ActivityMain.
		switch (mapType) {
		case GOOGLE:
			mPages[1].unSelect();
			break;
		case BAIDU:
			mPages[0].unSelect();
			break;
		default:
			break;
		}
		((ActivityMain)mActivity).changeMapSDK(mapType);
		
	}

	private class PagerAdapter extends FragmentPagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt page, so the adapter creates no pages of its own.
			return mPages[position];
		}

		// A page the fragment manager restored is the one shown, so it takes the place of the
		// new one and gets this dialog.
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			mPages[position] = (FMapTypeSettingPage) super.instantiateItem(container, position);
			mPages[position].setDFMapTypes(DFMapTypes.this);
			return mPages[position];
		}

		@Override
		public int getCount() {
			// Stays at two to match the two slots in mPages; a larger count would index past the
			// array.
			return SIZE;
		}
	}

}
