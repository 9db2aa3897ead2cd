/*
 * Lets the user pick exactly two of four ride screen styles, one style per ViewPager page, with a
 * dot indicator following the current page. onActivityCreated marks the two styles ActivityMain
 * currently holds. Each FDisplaySettingPage reports its toggles back through setSelected, which
 * keeps mSelectedCount in step and warns once it passes two. checkData refuses to close unless the
 * count is exactly two, and saveData then turns the selected flags into the two style indices
 * handed to ActivityMain.saveRideUIStyle.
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

import com.belrenor.ui.WarningUtil;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.R;
import com.talnovik.panobike.fragment.FDisplaySettingPage;
import com.talnovik.panobike.ui.ViewDotProgress;

public class DFDisplay extends DFBase {

	/**
	 * A style's page position, its flag index and its saved value are the same number, so these
	 * four run 0 to 3 and SIZE must stay 4 to match them.
	 */
	public static final int STANDARD     = 0;
	public static final int BASIC        = 1;
	public static final int CLEAR        = 2;
	public static final int ADVANCE      = 3;

	
	private ViewPager       mViewPager;
	private ViewDotProgress mDotProgress;
	private final int       SIZE = 4;
	
	private boolean[]       mSelectedItems;
	private int             mSelectedCount;
	
	
	
	public DFDisplay() {
		// Starts at two because onActivityCreated marks the two stored styles directly, without
		// going through setSelected.
		mSelectedCount = 2;
		mSelectedItems = new boolean[SIZE];
	}

	@Override
	DLGID getDialogId() {		
		return DLGID.DISPLAY;
	}

	@Override
	int getDialogTheme() {		
		return R.style.MXWThemeDF;
	}

	@Override
	void readData() {}

	@Override
	void saveData() {
		// Fallbacks of STANDARD and BASIC are kept for any slot that no selected index fills.
		int type01 = STANDARD;
		int type02 = BASIC;

		// countType counts down from 2, so the first selected index goes to type01 and every later
		// one to type02; with flags set at 1 and 3, type01 becomes 1 and type02 becomes 3.
		int countType = 2;
		for(int i=0;i<SIZE;i++) {
			if(mSelectedItems[i] == true) {
				if(countType == 2)
					type01 = i;
				else
					type02 = i;
				countType--;
			}
		}
		((ActivityMain)mActivity).saveRideUIStyle(type01, type02);
	}

	@Override
	public boolean checkData() {
		boolean retVal = true;
		
		if(mSelectedCount != 2) {
			retVal = false;
			WarningUtil.showDialogOK((ActivityMain)mActivity, 
					                  R.string.display_setting_warning_title,
					                  R.string.display_setting_warning_content);
		}

		return retVal;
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

		int type01 = ((ActivityMain)mActivity).getRideUI01();
		int type02 = ((ActivityMain)mActivity).getRideUI02();
		// These indices come straight from ActivityMain and index the array directly, so each must
		// lie in 0 to 3 or this throws ArrayIndexOutOfBoundsException.
		mSelectedItems[type01] = true;
		mSelectedItems[type02] = true;

		View rootView = getView();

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

		setTitle(R.string.setting_display);
        setupButtons(rootView);
        
	}
	
	
	private class PagerAdapter extends FragmentPagerAdapter {
		
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets its position, its starting selected flag and a back reference, so
			// that its toggles reach setSelected.
			FDisplaySettingPage f = FDisplaySettingPage.newInstance(position, mSelectedItems[position]);
			f.setDFDisplay(DFDisplay.this);
			return f;
		}

		@Override
		public int getCount() {
			return SIZE;
		}
	}

	
	public void setSelected(int position, boolean isSelected) {
		if(isSelected)
			mSelectedCount++;
		else 
			mSelectedCount--;
		// The flag and count are updated before the warning check, so a third selection stays
		// recorded, and checkData keeps refusing to close until one is cleared.
		mSelectedItems[position] = isSelected;

		if(mSelectedCount > 2) {
			WarningUtil.showDialogOK((ActivityMain)mActivity, 
					                  R.string.display_setting_warning_title,
					                  R.string.display_setting_warning_content);
		}
	}

}
