/*
 * Runs the ride screen: a swipeable pager of data and map pages, plus start, pause, resume, save
 * and discard controls that follow the app's ride recording status. The six real pages sit behind
 * CyclicPagerAdapter, which reports Integer.MAX_VALUE items and reduces each position modulo six,
 * so swiping appears endless. Setup order matters: onActivityCreated takes the activity and
 * application first, wires the controls, attaches the adapters, then jumps to a start page and
 * fades the app screen in. Each control handler changes the status through the activity or
 * application and then calls updateRideDataControls, which redraws the icon, label, blinking and
 * control panel from that status. Page selection writes the active map page into the activity's
 * shared miIndexMapPageInUse and asks it to restore map state.
 */
package com.talnovik.panobike.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrenor.ui.WarningUtil;
import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.App.RIDE_RECORDING_STATUS;
import com.talnovik.panobike.R;
import com.talnovik.panobike.dialogfragment.DFDisplay;

public class FragmentStartRide extends Fragment implements OnClickListener {

	private FragmentStartRideViewPager mViewPager;
	private CyclicPagerAdapter mCyclicPagerAdapter;

	private ActivityMain mActivityMain;
	private App mApp;

	private View mPanelAutoPause;
	private ImageButton mImgBtnStartRide;
	private TextView mTxtStartRide;

	private ObjectAnimator mAnimBlinkStartPauseBtn;
	private ObjectAnimator mAnimBlinkResumeText;

	private LinearLayout mLinLayControlBtnBg;
	private Button mBtnResume;
	private Button mBtnStopAndSave;
	private Button mBtnDiscard;

	/**
	 * Reset to false just before showLogoAndFirstPage in onActivityCreated, so the start jump and
	 * fade-in run once per activity creation and not again on a repeated call.
	 */
	private boolean mbMapIsInitialized = false;

	/**
	 * Holds the selected adapter position reduced modulo INT_NUM_PAGES, so it is always in the
	 * range 0 to 5.
	 */
	private int mPageIndex = 0;
	/**
	 * Must equal FragmentStartRidePagerAdapter.INT_COUNT; positions 2 and 5 are map pages and 0,
	 * 1, 3 and 4 are data pages.
	 */
	public static final int INT_NUM_PAGES = 6;
	public static final int INT_POSITION_MAP_PAGE_1 = 2;
	public static final int INT_POSITION_MAP_PAGE_2 = 5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		UtilDBG.d("FragmentStartRide > onCreateView().");
		// Without this, onCreateOptionsMenu would not be called and the action bar buttons would
		// never be wired.
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.fragment_start_ride, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		UtilDBG.d("FragmentStartRide > onActivityCreated().");
		// The host must be ActivityMain; any other activity makes this cast throw
		// ClassCastException.
		mActivityMain = (ActivityMain) getActivity();
		mApp = (App) mActivityMain.getApplication();

		// mApp must already be set here, because initView ends by calling updateRideDataControls,
		// which reads the recording status from mApp.
		initView();

		// Pages are nested fragments, so they use the child fragment manager; the cyclic wrapper
		// maps its huge position range onto these six pages.
		FragmentStartRidePagerAdapter pagerAdapter = new FragmentStartRidePagerAdapter(getChildFragmentManager());
		mCyclicPagerAdapter = new CyclicPagerAdapter(pagerAdapter);
		mViewPager = (FragmentStartRideViewPager) getView().findViewById(R.id.pager);
		mViewPager.setAdapter(mCyclicPagerAdapter);
		mViewPager.gotoBeginningItem();
		// Map pages start out not passing swipes to the pager; enableMapViewPagerSwipe flips the
		// pager's flag back.
		this.disableMapViewPagerSwipe();
		// -1 means no map page has been selected yet; onPageSelected replaces it once a map page
		// is shown.
		mActivityMain.miIndexMapPageInUse = -1;

		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The pager reports cyclic positions, so for example 6005 % 6 = 5, which is the
				// second map page.
				mPageIndex = position % INT_NUM_PAGES;

				UtilDBG.i("[DEV] ----------------------------");
				UtilDBG.i("[DEV] onPageSelected - pageIndex:" + mPageIndex);
				UtilDBG.i("[DEV] onPageSelected - lat:" + mActivityMain.mMapCameraLat);
				UtilDBG.i("[DEV] onPageSelected - lng:" + mActivityMain.mMapCameraLng);
				UtilDBG.i("[DEV] onPageSelected - zoom:" + mActivityMain.mfMapZoom);
				UtilDBG.i("[DEV] ----------------------------");

				// Only map pages overwrite the index, so after swiping onto a data page the
				// activity still knows the last map page used.
				if (mPageIndex == INT_POSITION_MAP_PAGE_1 || mPageIndex == INT_POSITION_MAP_PAGE_2) {
					mActivityMain.miIndexMapPageInUse = mPageIndex;
					UtilDBG.d("FragmentStartRide > Index of map page selected: " + mActivityMain.miIndexMapPageInUse);
				}

				// Called on every selection, data pages included, so the activity can restore
				// camera position and zoom whenever the page changes.
				mActivityMain.notifyRestoreMapStatus();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});

		mbMapIsInitialized = false;

		showLogoAndFirstPage();
	}

	private void initView() {
		View view = getView();

		mImgBtnStartRide = (ImageButton) view.findViewById(R.id.imgBtnRideDataControl);
		mImgBtnStartRide.setOnClickListener(imgBtnRideDataControlStartPauseOnClick);

		mTxtStartRide = (TextView) view.findViewById(R.id.txtRideDataControl);

		mAnimBlinkStartPauseBtn = (ObjectAnimator) AnimatorInflater.loadAnimator(mActivityMain, R.animator.blink_btn);
		mAnimBlinkStartPauseBtn.setRepeatCount(ValueAnimator.INFINITE);
		mAnimBlinkStartPauseBtn.setRepeatMode(ValueAnimator.REVERSE);
		mAnimBlinkStartPauseBtn.setTarget(mImgBtnStartRide);

		mAnimBlinkResumeText = (ObjectAnimator) AnimatorInflater.loadAnimator(mActivityMain, R.animator.blink_btn);
		mAnimBlinkResumeText.setRepeatCount(ValueAnimator.INFINITE);
		mAnimBlinkResumeText.setRepeatMode(ValueAnimator.REVERSE);
		mAnimBlinkResumeText.setTarget(mTxtStartRide);

		ImageButton imgBtnInviteRideGroup = (ImageButton) view.findViewById(R.id.imgBtnRideGroup);
		imgBtnInviteRideGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivityMain.setupRideGroup();
			}
		});

		Typeface tf = Typeface
				.createFromAsset(mActivityMain.getAssets(), "font/Gotham-Medium.ttf");

		mBtnResume = (Button) view.findViewById(R.id.btnRideDataControlResume);
		mBtnResume.setOnClickListener(btnRideDataControlResume);
		mBtnResume.setTypeface(tf);

		mBtnStopAndSave = (Button) view.findViewById(R.id.btnRideDataControlStopRecordingAndSave);
		mBtnStopAndSave.setOnClickListener(btnRideDataControlStopAndSaveOnClick);
		mBtnStopAndSave.setTypeface(tf);

		mBtnDiscard = (Button) view.findViewById(R.id.btnRideDataControlDiscard);
		mBtnDiscard.setOnClickListener(btnRideDataControlDiscardOnClick);
		mBtnDiscard.setTypeface(tf);

		mLinLayControlBtnBg = (LinearLayout) view.findViewById(R.id.linLayControlBtnBg);

		mPanelAutoPause = (View) view.findViewById(R.id.layout_auto_pause);
		if (mPanelAutoPause != null) {
			mPanelAutoPause.setOnClickListener(this);
		}

		updateRideDataControls();
	}

	private void showLogoAndFirstPage() {
		if (!mbMapIsInitialized) {
			mbMapIsInitialized = true;
			// 6003 % 6 = 3, a display01 data page; starting thousands of positions from zero lets
			// the user swipe left for a long time before reaching the first item.
			mViewPager.setCurrentItem(6003);
			mActivityMain.mActionBar.show();

			ObjectAnimator animShowAppScreen = (ObjectAnimator) AnimatorInflater.loadAnimator(mActivityMain,
					R.animator.show_app_screen_at_launch);
			animShowAppScreen.setTarget(mActivityMain.mLinLayCoverForFadeInFadeOut);
			animShowAppScreen.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					// After the fade-in the cover is hidden and recoloured to black at 0.8 alpha,
					// so its later use starts from a dark overlay rather than the launch look.
					mActivityMain.mLinLayCoverForFadeInFadeOut.setVisibility(View.GONE);
					mActivityMain.mLinLayCoverForFadeInFadeOut.setBackgroundColor(Color.BLACK);
					mActivityMain.mLinLayCoverForFadeInFadeOut.setAlpha(0.8f);

					mActivityMain.getStatusBarAndActionBarHeight();
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

			});
			animShowAppScreen.start();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_start_ride, menu);
		super.onCreateOptionsMenu(menu, inflater);

		// All four buttons live in one menu item's action view and share actionBarButtonOnClick,
		// which tells them apart by view id.
		View viewActionBarButtons = menu.findItem(R.id.menuItemActionBarButton).getActionView();

		ImageButton imgBtnActionBarMusic = (ImageButton) viewActionBarButtons.findViewById(R.id.imgBtnActionBarMusic);
		imgBtnActionBarMusic.setOnClickListener(actionBarButtonOnClick);
		ImageButton imgBtnActionBarCall = (ImageButton) viewActionBarButtons.findViewById(R.id.imgBtnActionBarCall);
		imgBtnActionBarCall.setOnClickListener(actionBarButtonOnClick);
		ImageButton imgBtnActionBarCamera = (ImageButton) viewActionBarButtons.findViewById(R.id.imgBtnActionBarCamera);
		imgBtnActionBarCamera.setOnClickListener(actionBarButtonOnClick);
		viewActionBarButtons.findViewById(R.id.imgBtnActionBarDayNight).setOnClickListener(actionBarButtonOnClick);
	}

	@Override
	public void onDestroyView() {
		// A paused ride's blinking repeats forever; it ends with the views it moves, and the next
		// view's controls start it again.
		mAnimBlinkStartPauseBtn.cancel();
		mAnimBlinkResumeText.cancel();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		UtilDBG.d("FragmentStartRide > onDestroy().");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		UtilDBG.d("FragmentStartRide > onDetach().");
	}

	public void refreshStartRideFragments() {

		mCyclicPagerAdapter.notifyDataSetChanged();
	}

	private class FragmentStartRidePagerAdapter extends FragmentPagerAdapter {

		/**
		 * Six real pages: data, data, map, data, data, map.
		 */
		public static final int INT_COUNT = 6;

		@Override
		public Fragment getItem(int position) {
			// Any position outside 0 to 5 returns null, but getCount limits requests to that
			// range.
			Fragment fragment = null;
			int display01 = mActivityMain.getRideUI01();
			int display02 = mActivityMain.getRideUI02();

			switch (position) {
			case 0:
			case 3:
				fragment = FragmentStartRideDataPage.newInstance(getResIdOfStartRide(display01), display01);
				break;

			case 1:
			case 4:
				fragment = FragmentStartRideDataPage.newInstance(getResIdOfStartRide(display02), display02);
				break;

			case INT_POSITION_MAP_PAGE_1:
			case INT_POSITION_MAP_PAGE_2:
				fragment = FragmentStartRideMapPage.newInstance();
				break;
			}

			return fragment;
		}

		public int getCount() {
			return INT_COUNT;
		}

		public FragmentStartRidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter reuses a fragment that already exists under its tag and calls
		 * getItem only for new ones, so data pages are reset here to apply the current display
		 * modes to reused fragments as well.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			UtilDBG.d("[DEV] FragmentStartRide > instantiateItem > position : " + position);
			Object object = null;

			// Map pages need no reset.
			if (position == INT_POSITION_MAP_PAGE_1 || position == INT_POSITION_MAP_PAGE_2) {
				object = super.instantiateItem(container, position);
			} else {
				int display01 = mActivityMain.getRideUI01();
				int display02 = mActivityMain.getRideUI02();

				FragmentStartRidePage fragment;
				// Every non-map position is cast to FragmentStartRidePage; only positions 0, 1, 3
				// and 4 then get a reset.
				fragment = (FragmentStartRidePage) super.instantiateItem(container, position);
				switch (position) {
				case 0:
				case 3:
					((FragmentStartRideDataPage) fragment).reset(getResIdOfStartRide(display01), display01);
					break;

				case 1:
				case 4:
					((FragmentStartRideDataPage) fragment).reset(getResIdOfStartRide(display02), display02);
					break;

				default:
					break;
				}
				object = fragment;
			}

			return object;
		}

		/* Let all page be refresh. */
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager drop and re-instantiate every page on
			// notifyDataSetChanged, which sends each data page through the reset in
			// instantiateItem.
			return POSITION_NONE;
		}
	}

	/**
	 * BASIC, CLEAR and ADVANCE have their own layouts; any other value falls back to standard.
	 */
	private int getResIdOfStartRide(int iRideUIMode) {
		// The standard layout is the result for any mode not matched below.
		int resId = R.layout.fragment_start_ride_standard;
		switch (iRideUIMode) {
		case DFDisplay.BASIC:
			resId = R.layout.fragment_start_ride_basic;
			break;
		case DFDisplay.CLEAR:
			resId = R.layout.fragment_start_ride_clear;
			break;
		case DFDisplay.ADVANCE:
			resId = R.layout.fragment_start_ride_advance;
			break;
		}
		return resId;
	}

	public void setViewAcceptViewPagerSwipe(View v) {
		mViewPager.setViewAcceptViewPagerSwipe(v);
	}

	public void enableMapViewPagerSwipe() {
		mViewPager.mbMapAcceptViewPagerSwipe = true;
	}

	public void disableMapViewPagerSwipe() {
		mViewPager.mbMapAcceptViewPagerSwipe = false;
	}

	private OnClickListener imgBtnRideDataControlStartPauseOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// STOP lets the activity start recording and pick the new status; RECORDING and
			// AUTO_PAUSE both become PAUSE and stop the ride timer; PAUSE goes back to RECORDING
			// and restarts the timer. The status is always set before updateRideDataControls,
			// because that method reads it.
			switch (mApp.getRecordingStatus()) {
			case STOP:
				mActivityMain.doRecording();
				updateRideDataControls();
				break;
			case RECORDING:
				mApp.setRecordingStatus(RIDE_RECORDING_STATUS.PAUSE);
				updateRideDataControls();
				mActivityMain.stopTimerCountRideTime();
				break;
			case AUTO_PAUSE:
				mApp.setRecordingStatus(RIDE_RECORDING_STATUS.PAUSE);
				updateRideDataControls();
				mActivityMain.stopTimerCountRideTime();
				break;
			case PAUSE:
				mApp.setRecordingStatus(RIDE_RECORDING_STATUS.RECORDING);
				updateRideDataControls();
				mActivityMain.startTimerCountRideTime();
				break;
			default:
				break;
			}
		}
	};

	private OnClickListener actionBarButtonOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBtnActionBarMusic:
				startActivity(android.provider.MediaStore.INTENT_ACTION_MUSIC_PLAYER);
				break;

			case R.id.imgBtnActionBarCall:
				startActivity(Intent.ACTION_DIAL);
				break;

			case R.id.imgBtnActionBarCamera:
				startActivity(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
				break;

			// The activity switches the mode first, so the data pages refreshed next see the new
			// mode.
			case R.id.imgBtnActionBarDayNight:
				mActivityMain.updateDayNightMode();
				updateDayNightMode();
				break;

			default:
				break;
			}
		}
	};

	private OnClickListener btnRideDataControlResume = new OnClickListener() {

		@Override
		public void onClick(View v) {
			doResumeRecording();
		}
	};

	private OnClickListener btnRideDataControlStopAndSaveOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			doStopAndSave();
		}
	};

	private OnClickListener btnRideDataControlDiscardOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			doDiscard();
		}
	};

	/**
	 * Builds an implicit intent from the action; if no installed app handles it,
	 * ActivityNotFoundException is caught and its message shown as a long toast.
	 */
	private void startActivity(String _ActionStr) {
		try {
			Intent intent = new Intent(_ActionStr);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			WarningUtil.showToastLong(mActivityMain, e.getMessage());
		}
	}

	public void scrollLeftOnePage() {
		// Works on cyclic positions, so moving by one from, say, 6003 lands on page 6002 % 6 = 2,
		// a map page.
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
	}

	public void scrollRightOnePage() {
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
	}

	/**
	 * FragmentPagerAdapter tags pages as "android:switcher:" + pager id + ":" + item id; item ids
	 * default to positions, and the inner adapter only receives reduced positions, so position
	 * must be 0 to 5. Returns null if that page has not been created.
	 */
	private FragmentStartRidePage getFragmentStartRidePage(int position) {
		return (FragmentStartRidePage) getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + position);
	}

	/**
	 * Either map page may not exist yet, so each lookup is null-checked and skipped if missing.
	 */
	public void changeMapSDK() {
		FragmentStartRideMapPage fragMap = (FragmentStartRideMapPage) getFragmentStartRidePage(INT_POSITION_MAP_PAGE_1);
		if (fragMap != null) {
			fragMap.changeMapSDK();
		}

		fragMap = (FragmentStartRideMapPage) getFragmentStartRidePage(INT_POSITION_MAP_PAGE_2);
		if (fragMap != null) {
			fragMap.changeMapSDK();
		}
	}

	/**
	 * STOP shows a start icon and label; RECORDING and AUTO_PAUSE show pause, and AUTO_PAUSE also
	 * reveals its panel; PAUSE shows resume, slides in the stop, save and discard panel and blinks
	 * the button and label.
	 */
	public void updateRideDataControls() {
		switch (mApp.getRecordingStatus()) {
		case STOP:
			showAutoPause(false);
			hideRideDataControlBtn();
			mImgBtnStartRide.setImageResource(R.drawable.fragment_start_ride_ride_data_start);
			mTxtStartRide.setText(R.string.start);
			// Turn off blinking button
			stopBlinkingStartPauseBtn();
			break;
		case RECORDING:
			showAutoPause(false);
			hideRideDataControlBtn();
			mImgBtnStartRide.setImageResource(R.drawable.fragment_start_ride_ride_data_pause);
			mTxtStartRide.setText(R.string.pause);
			// Turn off blinking button
			stopBlinkingStartPauseBtn();
			break;
		case AUTO_PAUSE:
			showAutoPause(true);
			hideRideDataControlBtn();
			mImgBtnStartRide.setImageResource(R.drawable.fragment_start_ride_ride_data_pause);
			mTxtStartRide.setText(R.string.pause);
			stopBlinkingStartPauseBtn();
			break;
		case PAUSE:
			showAutoPause(false);
			showRideDataControlBtn();
			mImgBtnStartRide.setImageResource(R.drawable.fragment_start_ride_ride_data_start);
			mTxtStartRide.setText(R.string.resume);
			// Use the object animators to blink the button.
			blinkStartPauseBtn();
			break;
		default:
			break;
		}
	}

	private void showAutoPause(boolean show) {
		if (mPanelAutoPause != null) {
			if (show)
				mPanelAutoPause.setVisibility(View.VISIBLE);
			else
				mPanelAutoPause.setVisibility(View.GONE);

		}
	}

	private void blinkStartPauseBtn() {
		mAnimBlinkStartPauseBtn.start();
		mAnimBlinkResumeText.start();
	}

	/**
	 * end() alone may leave the views partly faded, so alpha is forced back to fully opaque
	 * afterwards.
	 */
	private void stopBlinkingStartPauseBtn() {
		mAnimBlinkStartPauseBtn.end();
		mImgBtnStartRide.setAlpha(1.0f);
		mAnimBlinkResumeText.end();
		mTxtStartRide.setAlpha(1.0f);
	}

	private void showRideDataControlBtn() {
		// The panel is made visible before its show animation starts so the animation can be seen.
		mLinLayControlBtnBg.setVisibility(View.VISIBLE);
		ObjectAnimator animShowRideDataControlBtn = (ObjectAnimator) AnimatorInflater.loadAnimator(mActivityMain,
				R.animator.show_ride_data_control_btn);
		animShowRideDataControlBtn.setTarget(mLinLayControlBtnBg);
		animShowRideDataControlBtn.start();
	}

	private void hideRideDataControlBtn() {
		// Skips the hide animation when the panel is already hidden; once the animation finishes,
		// GONE removes the panel from layout.
		if (mLinLayControlBtnBg.isShown()) {
			ObjectAnimator animHideControlBtn = (ObjectAnimator) AnimatorInflater.loadAnimator(mActivityMain,
					R.animator.hide_ride_data_control_btn);
			animHideControlBtn.setTarget(mLinLayControlBtnBg);
			animHideControlBtn.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mLinLayControlBtnBg.setVisibility(View.GONE);
				}
			});
			animHideControlBtn.start();
		}
	}

	/**
	 * Only the data pages at 0, 1, 3 and 4 are refreshed; map pages are left alone.
	 */
	private void updateDayNightMode() {
		FragmentStartRidePage fragment = getFragmentStartRidePage(0);
		if (fragment != null) {
			fragment.updateDayNightUI();
		}

		fragment = getFragmentStartRidePage(1);
		if (fragment != null) {
			fragment.updateDayNightUI();
		}

		fragment = getFragmentStartRidePage(3);
		if (fragment != null) {
			fragment.updateDayNightUI();
		}

		fragment = getFragmentStartRidePage(4);
		if (fragment != null) {
			fragment.updateDayNightUI();
		}

	}

	/**
	 * Wraps the six-page adapter: it reports Integer.MAX_VALUE pages and reduces positions modulo
	 * the real count before instantiate, destroy and title calls. Other calls are passed straight
	 * to the inner adapter.
	 */
	private class CyclicPagerAdapter extends PagerAdapter {
		private FragmentStartRidePagerAdapter mOriginalPagerAdapter;

		public CyclicPagerAdapter(FragmentStartRidePagerAdapter originalPagerAdapter) {
			mOriginalPagerAdapter = originalPagerAdapter;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			position = position % mOriginalPagerAdapter.getCount();
			mOriginalPagerAdapter.destroyItem(container, position, object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			mOriginalPagerAdapter.finishUpdate(container);
		}

		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			position = position % mOriginalPagerAdapter.getCount();
			return mOriginalPagerAdapter.instantiateItem(container, position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return mOriginalPagerAdapter.isViewFromObject(view, object);
		}

		@Override
		public void restoreState(Parcelable bundle, ClassLoader classLoader) {
			mOriginalPagerAdapter.restoreState(bundle, classLoader);
		}

		@Override
		public Parcelable saveState() {
			return mOriginalPagerAdapter.saveState();
		}

		@Override
		public void startUpdate(ViewGroup container) {
			mOriginalPagerAdapter.startUpdate(container);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			position = position % mOriginalPagerAdapter.getCount();
			return mOriginalPagerAdapter.getPageTitle(position);
		}

		@Override
		public void notifyDataSetChanged() {
			// The super call makes the pager re-query this wrapper, whose getItemPosition returns
			// the inner POSITION_NONE; the inner adapter is notified too.
			super.notifyDataSetChanged();
			mOriginalPagerAdapter.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			return mOriginalPagerAdapter.getItemPosition(object);
		}
	}

	/**
	 * Reuses the activity's doRecording, the same call the start button makes from STOP, then
	 * redraws the controls.
	 */
	private void doResumeRecording() {
		mActivityMain.doRecording();
		updateRideDataControls();
	}

	/**
	 * The activity stops, saves and resets the ride; the redraw then shows whatever status it
	 * leaves behind.
	 */
	private void doStopAndSave() {
		mActivityMain.stopRecordAndSaveThisRideAndResetRideData();
		updateRideDataControls();
	}

	/**
	 * Clears ride data, forces STOP and removes the current ride before redrawing, so the controls
	 * return to the start state.
	 */
	private void doDiscard() {
		mActivityMain.resetRideData();
		mApp.setRecordingStatus(RIDE_RECORDING_STATUS.STOP);
		mApp.removeCurrentRide();
		updateRideDataControls();
	}

	/**
	 * A tap on the auto-pause panel resumes recording, just like the resume button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_auto_pause:
			doResumeRecording();
			break;

		default:
			break;
		}
	}
}
