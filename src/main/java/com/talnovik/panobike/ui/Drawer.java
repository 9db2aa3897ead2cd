/*
 * Builds a side navigation menu by inflating a layout and adding it to the window's root view
 * group, next to the view group that holds the activity's content. The menu is shown by sliding
 * that content group sideways to uncover the menu underneath. init must run first, because it
 * fills every view field and builds the animations the other methods use. open records the
 * selection at opening time, places the menu below the status bar, and starts the slide and the
 * screen-cover fade. A row tap updates the selection and calls close, which asks ActivityMain to
 * swap fragments only when the selection differs from the one recorded at opening. The selection
 * is mirrored into DrawerSimpleAdapter so the chosen row is drawn highlighted.
 */
package com.talnovik.panobike.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenor.util.UtilAvatar;
import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.SharedPrefWrapper;
import com.talnovik.panobike.data.PrimaryUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Drawer {
	// Fixed Final Variable
	private final int ANIM_DURATION_SIDE_NAVIGATION_MENU = 400;

	// Variable
	private ActivityMain mActivity;
	private DrawerSimpleAdapter mDrawerListAdapter;
	private ViewGroup mViewGrpRoot;
	private ViewGroup mViewGrpApp;
	private View mDrawerView;
	/**
	 * Position chosen from the list, or set from outside through setSelectedItem; it is passed to
	 * ActivityMain.changeFragment when the drawer closes.
	 */
	private int miListViewAppsPosSelected;
	/**
	 * Snapshot of the selection taken in open; close compares against it, so reopening and closing
	 * without a tap causes no fragment change.
	 */
	private int miListViewAppsPosCurrent;
	/**
	 * -1 means not measured yet; getStatusBarHeight measures once and caches the result.
	 */
	private int statusBarHeight = -1;
	private ListView mDrawerListView;
	private TranslateAnimation mAnimDrawerFadeOut;
	private TranslateAnimation mAnimDrawerFadeIn;
	private AlphaAnimation mAnimScreenCoverFadeOut;
	private AlphaAnimation mAnimScreenCoverFadeIn;
	private View mViewScreenCover;
	private SharedPrefWrapper mPrefWrapper;

	// Static Final Variable
	public static final int INDEX_START_RIDE = 0;
	public static final int INDEX_HISTORY = 1;
	public static final int INDEX_ACCESSORIES = 2;
	public static final int INDEX_SETTING = 3;
	public static final int INDEX_TUTORIAL = 4;
	/**
	 * The list built in updateDrawerListViewText has only five rows (0 to 4), so this index never
	 * comes from a tap, only through setSelectedItem.
	 */
	public static final int INDEX_GROUP_RIDE = 5;

	// Constructor
	public Drawer(ActivityMain activity, View viewScreenCover) {
		this.mActivity = activity;
		this.mViewScreenCover = viewScreenCover;
		this.mPrefWrapper = SharedPrefWrapper.newInstance(activity);
	}

	public void init() {
		// ----- App View Group
		//
		if (Build.VERSION.SDK_INT < 18)
			try {
				// Below API 18 the content's parent is cast to LinearLayout; if it is another
				// type, the cast throws and the content view itself becomes the group that slides.
				this.mViewGrpApp = (LinearLayout) this.mActivity
						.findViewById(android.R.id.content).getParent();
			} catch (ClassCastException e) {
				this.mViewGrpApp = (ViewGroup) this.mActivity
						.findViewById(android.R.id.content);
			}
		else {
			this.mViewGrpApp = (ViewGroup) this.mActivity.findViewById(
					android.R.id.content).getParent();
		}

		// ----- Root View Group
		//
		this.mViewGrpRoot = (ViewGroup) this.mViewGrpApp.getParent();

		// ----- New Drawer View
		//
		this.mDrawerView = ((LayoutInflater) this.mActivity
				.getSystemService("layout_inflater")).inflate(
				R.layout.side_menu_list, null);
		// Tapping the photo and name area copies both database files out; exportDB does nothing
		// unless the build is debuggable.
		View mAreaPhotoName = this.mDrawerView.findViewById(R.id.area_photo_name);
		mAreaPhotoName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				//--- export DB file to SDCard
				exportDB("info.db");
				exportDB(App.DB_FILE_NAME);
			}
		});
		

		int iSideMenuWidth;
		DisplayMetrics dm = new DisplayMetrics();
		this.mActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// The menu is 70% of the shorter screen side, so it is the same width in portrait and
		// landscape; e.g. 1080x1920 gives 756 px either way.
		if (dm.widthPixels < dm.heightPixels)
			iSideMenuWidth = (int) (dm.widthPixels * 0.7);
		else
			iSideMenuWidth = (int) (dm.heightPixels * 0.7);

		ViewGroup vg = (ViewGroup) this.mDrawerView
				.findViewById(R.id.side_menu);
		ViewGroup.LayoutParams paramsSideMenu = ((ViewGroup) vg)
				.getLayoutParams();
		paramsSideMenu.width = iSideMenuWidth;
		vg.setLayoutParams(paramsSideMenu);

		// ----- Side Menu
		//
		this.mDrawerListView = ((ListView) this.mDrawerView
				.findViewById(R.id.listViewSideMenuItem));
		this.mDrawerListView
				.setOnItemClickListener(listViewAppsOnItemClick);

		// 目前選取Item
		this.miListViewAppsPosSelected = INDEX_START_RIDE;
		// Must follow the list lookup and the selection reset, since it builds the adapter and
		// applies miListViewAppsPosSelected to it.
		updateDrawerListViewText();
		updateDrawerUserPhoto();
		setAppVersion();

		// 加入SideMenu View至Root View Layout
		this.mViewGrpRoot.addView(this.mDrawerView);

		// 使App View Layout在Root View Layout最上層
		this.mViewGrpApp.bringToFront();

		// The app group was brought to front just above, so it covers the newly added drawer until
		// open slides it away.
		initAnimScreenCoverFadeIn();
		initAnimScreenCoverFadeOut();

		// The slide distance equals the menu width, so the content moves exactly far enough to
		// uncover the whole menu.
		initAnimDrawerFadeIn(iSideMenuWidth);
		initAnimDrawerFadeOut(iSideMenuWidth);
	}

	/**
	 * Fades the screen cover from transparent to opaque; setFillAfter keeps the final alpha after
	 * the animation ends.
	 */
	private void initAnimScreenCoverFadeIn() {
		this.mAnimScreenCoverFadeIn = new AlphaAnimation(0.0f, 1.0f);
		this.mAnimScreenCoverFadeIn.setInterpolator(new LinearInterpolator());
		this.mAnimScreenCoverFadeIn.setDuration(ANIM_DURATION_SIDE_NAVIGATION_MENU);
		this.mAnimScreenCoverFadeIn.setFillAfter(true);
	}

	private void initAnimScreenCoverFadeOut() {
		this.mAnimScreenCoverFadeOut = new AlphaAnimation(1.0f, 0.0f);
		this.mAnimScreenCoverFadeOut
				.setInterpolator(new LinearInterpolator());
		this.mAnimScreenCoverFadeOut.setDuration(ANIM_DURATION_SIDE_NAVIGATION_MENU);
		this.mAnimScreenCoverFadeOut.setFillAfter(true);
	}

	/**
	 * Slides the app group right by the drawer width; fillAfter keeps it drawn there. A view
	 * animation moves only the drawing, not the view, so on end the drawer is raised above the app
	 * group to receive touches, and its overlay area closes the menu when tapped.
	 */
	private void initAnimDrawerFadeIn(int drawerWidth) {
		this.mAnimDrawerFadeIn = new TranslateAnimation(0.0f, drawerWidth,
				0.0f, 0.0f);

		this.mAnimDrawerFadeIn.setInterpolator(new DecelerateInterpolator());
		this.mAnimDrawerFadeIn.setDuration(ANIM_DURATION_SIDE_NAVIGATION_MENU);
		this.mAnimDrawerFadeIn.setFillAfter(true);
		this.mAnimDrawerFadeIn
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						Drawer.this.mDrawerView.bringToFront();
						Drawer.this.mDrawerView.findViewById(R.id.frmLayOverlay)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										close();
									}
								});
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
	}

	/**
	 * Slides the app group back from the drawer width to 0. The group is raised at the start so it
	 * is drawn over the drawer during the slide. The home button is enabled again at the end.
	 */
	private void initAnimDrawerFadeOut(int drawerWidth) {
		this.mAnimDrawerFadeOut = new TranslateAnimation(drawerWidth, 0.0f,
				0.0f, 0.0f);
		this.mAnimDrawerFadeOut.setInterpolator(new DecelerateInterpolator());
		this.mAnimDrawerFadeOut.setDuration(ANIM_DURATION_SIDE_NAVIGATION_MENU);
		this.mAnimDrawerFadeOut.setFillAfter(true);
		this.mAnimDrawerFadeOut
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						Drawer.this.mActivity.getActionBar().setHomeButtonEnabled(
								true);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
						Drawer.this.mViewGrpApp.bringToFront();
					}
				});
	}

	/**
	 * Writes the localized version label plus versionName. If the package lookup fails, the error
	 * is logged and the text view keeps its layout text.
	 */
	private void setAppVersion() {
		TextView mTextVersion = (TextView) this.mDrawerView
				.findViewById(R.id.text_version);
		PackageInfo pInfo = null;
		try {
			pInfo = this.mActivity.getPackageManager().getPackageInfo(
					this.mActivity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (pInfo != null) {
			mTextVersion.setText(this.mActivity
					.getString(R.string.str_version) + " " + pInfo.versionName);
		} else {
				UtilDBG.e("try get PackageInfo, but fail");
		}
	}

	/**
	 * Safe to call before init; it does nothing until an adapter exists.
	 */
	public void notifyDataUpdated() {
		if (this.mDrawerListAdapter != null) {
			this.mDrawerListAdapter.notifyDataSetChanged();
		}
	}

	public void open() {
		// 紀錄目前所在的位置
		this.miListViewAppsPosCurrent = this.miListViewAppsPosSelected;

		// 取得狀態列的高度，防止側邊選單被擠到
		try {
			// Looks up getSupportActionBar on the activity by reflection. If the method exists and
			// returns non-null, the height is measured only on API 11 and up. If the lookup
			// throws, or the result is null so toString throws, the height is measured regardless.
			Method getSupportActionBar = this.mActivity.getClass().getMethod(
					"getSupportActionBar", (Class[]) null);
			Object sab = getSupportActionBar.invoke(this.mActivity,
					(Object[]) null);
			sab.toString();

			if (Build.VERSION.SDK_INT >= 11) {
				getStatusBarHeight();
			}
		} catch (Exception e) {
			getStatusBarHeight();
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// A top margin equal to the status bar height keeps the menu's top from sliding under the
		// status bar.
		params.setMargins(0, this.statusBarHeight, 0, 0);
		this.mDrawerView.setLayoutParams(params);

		// 開啟動畫
		this.mViewGrpApp.startAnimation(this.mAnimDrawerFadeIn);
		// The cover is made visible before its fade so isOpen reports true while the menu is open.
		this.mViewScreenCover.setVisibility(View.VISIBLE);
		this.mViewScreenCover.startAnimation(this.mAnimScreenCoverFadeIn);
	}

	public void close() {
		// 選取項目有變更時，切換對應的Fragment
		if (this.miListViewAppsPosSelected != this.miListViewAppsPosCurrent) {
			// The list position is passed straight through as the fragment index, so the INDEX_
			// constants must match what changeFragment expects.
			this.mActivity.changeFragment(miListViewAppsPosSelected);
		}

		// 關閉動畫
		this.mViewGrpApp.startAnimation(this.mAnimDrawerFadeOut);
		this.mViewScreenCover.startAnimation(this.mAnimScreenCoverFadeOut);
		// Hiding the cover is what makes isOpen return false.
		this.mViewScreenCover.setVisibility(View.GONE);
	}

	/** Marks a screen that is shown without the menu, such as the group list, as the current one. */
	public void setSelectedItem(int index) {
		this.miListViewAppsPosSelected = index;
		// Assumes init has run, since the adapter is created there.
		this.mDrawerListAdapter.setSelectedItem(index);
		this.mDrawerListAdapter.notifyDataSetChanged();
	}

	/**
	 * Open state is not stored; it is read from whether the screen cover is showing.
	 */
	public boolean isOpen() {
		return this.mViewScreenCover.isShown();
	}

	// Listener
	private AdapterView.OnItemClickListener listViewAppsOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tapping Setting or Tutorial marks that item's new-feature flag as read. The
			// notifyDataSetChanged below then redraws the row without its badge.
			Drawer.this.miListViewAppsPosSelected = position;
			if (position == INDEX_SETTING) {
				if (!mPrefWrapper.isReadNewSetting()) {
					mPrefWrapper.readNewSetting();
				}
			} else if (position == INDEX_TUTORIAL){
				if (!mPrefWrapper.isReadTutorialNewFeature()){
					mPrefWrapper.readTutorialNewFeature();
				}
			}
			Drawer.this.mDrawerListAdapter.setSelectedItem(position);
			Drawer.this.mDrawerListAdapter.notifyDataSetChanged();
			// 關閉側邊選單，執行對應的動畫
			Drawer.this.close();
		}
	};

	/**
	 * The height is the top of the window's visible display frame; e.g. r.top 63 gives a 63 px
	 * margin in open. Later calls reuse the cached value.
	 */
	private void getStatusBarHeight() {
		if (statusBarHeight == -1) {
			Rect r = new Rect();
			Window window = this.mActivity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(r);
			statusBarHeight = r.top;
		}
	}

	/**
	 * 更新使用者名稱
	 */
	public void updateDrawerUsername() {
		// Null name parts count as empty. If both are empty, the default string is shown;
		// otherwise the parts are joined with a space, so a first name with no last name ends in a
		// trailing space.
		TextView txtUsername = (TextView) this.mDrawerView
				.findViewById(R.id.txtUsername);
		App app = (App) this.mActivity.getApplication();
		PrimaryUser user = app.getPrimaryUser();
		String firstName = "";
		String lastName = "";
		if (user.firstName != null) {
			firstName = user.firstName;
		}

		if (user.lastName != null) {
			lastName = user.lastName;
		}

		if (firstName.equals("") && lastName.equals("")) {
			txtUsername.setText(this.mActivity.getString(R.string.username_default));
		} else {
			txtUsername.setText(firstName + " " + lastName);
		}
	}

	/**
	 * 更新使用者頭像
	 */
	public void updateDrawerUserPhoto() {
		// If no avatar bitmap is available, the image view keeps whatever it showed before.
		ImageView imgViewUserPhoto = (ImageView) this.mDrawerView
				.findViewById(R.id.imgViewUserPhoto);
		Bitmap bmpPhoto = UtilAvatar.getUserAvatarBitmap();
		if (bmpPhoto != null) {
			imgViewUserPhoto.setImageBitmap(bmpPhoto);
		}
	}

	/**
	 * 更新側邊選單文字
	 */
	public void updateDrawerListViewText() {
		// The name is refreshed too, so one call updates both the header and the rows.
		updateDrawerUsername();

		// ListView中欲填入的項目
		List<Map<String, Object>> listApps = new ArrayList<Map<String, Object>>();

		// Activity List
		String[] strArrActivityList = {
				this.mActivity.getString(R.string.sidemenu_start_ride),
				this.mActivity.getString(R.string.sidemenu_history),
				this.mActivity.getString(R.string.sidemenu_device),
				this.mActivity.getString(R.string.sidemenu_setting),
				this.mActivity.getString(R.string.sidemenu_tutorial)};

		// Image List
		int[] iArrImageUnselected = { R.drawable.drawer_ride_selector,
				R.drawable.drawer_history_selector,
				R.drawable.drawer_device_selector,
				R.drawable.drawer_setting_selector , R.drawable.drawer_tutorial_selector};

		// The label and icon arrays are parallel, so row i lines up with the INDEX_ constants 0 to
		// 4. SimpleAdapter binds the keys imgView and txtView to the views with the same ids.
		Map<String, Object> item;
		for (int i = 0; i < strArrActivityList.length; i++) {
			item = new HashMap<String, Object>();
			item.put("imgView", iArrImageUnselected[i]);
			item.put("txtView", strArrActivityList[i]);
			listApps.add(item);
		}

		// Each call replaces the adapter. The current selection is reapplied to the new adapter so
		// the highlight survives the rebuild.
		this.mDrawerListAdapter = new DrawerSimpleAdapter(this.mActivity, listApps,
				R.layout.side_menu_item, new String[] { "imgView", "txtView" },
				new int[] { R.id.imgView, R.id.txtView });
		this.mDrawerListAdapter.setSelectedItem(this.miListViewAppsPosSelected);
		this.mDrawerListView.setAdapter(this.mDrawerListAdapter);
	}
	 //把DB SD卡到外面,方便觀察資料用
    private void exportDB(String strFilename){
    	// Copies a file from the app's databases folder to BackupFolderPB on external storage; it
    	// returns at once on non-debuggable builds.
    	if (!UtilDBG.isDebuggable()) {
    		return;
    	}
    	try
        {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            // The copy is gated on sd.canWrite() and written under that storage.
            String dbPath = sd.getPath() + "/BackupFolderPB";
            String currentDBPath;
            String backupDBPath; 
            File currentDB; 
            File backupDB;

            // If external storage cannot be written, the method ends without copying and without
            // showing a message.
            if (sd.canWrite()) 
            {
                File folder = new File(dbPath);
                boolean success = true;
                if (!folder.exists()) 
                {
                    // mkdir creates only the last path part, so the external storage directory
                    // must already exist.
                    success = folder.mkdir();
                }
                
                if (success) 
                {    
                    currentDBPath = "/data/com.talnovik.panobike/databases/" + strFilename;
                    backupDBPath =  "/" + strFilename;
                    currentDB = new File(data, currentDBPath);
                    backupDB = new File(dbPath, backupDBPath);
                }
                else
                {
                	// If the backup folder is missing and cannot be created, a toast names the
                	// path and nothing is copied.
                	if (UtilDBG.isDebuggable()){
                		Toast.makeText(this.mActivity, "Folder " + dbPath + " is not existed", Toast.LENGTH_LONG).show(); 
                	}
                    
                	return;
                }

                
                FileInputStream fis = new FileInputStream(currentDB);
                FileOutputStream fos = new FileOutputStream(backupDB);

                FileChannel src = fis.getChannel();
                FileChannel dst = fos.getChannel();
                // Copies the whole source, from position 0 for src.size() bytes; FileOutputStream
                // has already truncated any earlier backup with the same name.
                dst.transferFrom(src, 0, src.size());

                src.close();
                dst.close();
                fis.close();
                fos.close();
                
                if (UtilDBG.isDebuggable()) { 
                	Toast.makeText(this.mActivity, backupDB.toString(), Toast.LENGTH_LONG).show(); 
                }
                
            }
        } 
        catch (Exception e) 
        {
            // Any failure, such as a missing database file, is shown as a toast with the exception
            // text.
            Toast.makeText(this.mActivity, e.toString(), Toast.LENGTH_LONG).show(); 
        }
    }
}
