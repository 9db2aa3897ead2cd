/*
 * Hosts the first-launch flow as a ViewPager with four fixed child pages: first launch, forgot
 * password, sign up and profile. Touch swiping is swallowed, so pages change only when a child
 * calls the flow-control methods. setLoginWebsite records which site is the main account and marks
 * it in the token keepers, and onActivityResult uses that record to forward results to either the
 * Facebook helper or the Weibo manager. Once a Facebook session is open and the first launch is
 * unfinished, the status callback requests the user's profile. The profile step stores name,
 * gender and email in App, saves the token and user id, links the account, and downloads the large
 * profile picture on a background thread to save as the avatar.
 */
package com.talnovik.panobike.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookAuthorizationException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.belrenor.cloud.FBAccessTokenKeeper;
import com.belrenor.cloud.WeiboAccessTokenKeeper;
import com.belrenor.util.UtilAvatar;
import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.ActivityPanobike;
import com.talnovik.panobike.App;
import com.talnovik.panobike.FacebookLoginManager;
import com.talnovik.panobike.R;
import com.talnovik.panobike.WeiboLoginManager;
import com.talnovik.panobike.dialogfragment.DFForgotPassword;
import com.talnovik.panobike.dialogfragment.DFProfile;
import com.talnovik.panobike.dialogfragment.DFSignUp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class FContainerFirst extends Fragment {
	private App mApp = null;
	private ActivityPanobike mActivity = null;
	
	private FacebookLoginManager mFBManager = null;
	private WeiboLoginManager 	 mWeiboManager = null;
	
	private FFirstLaunch mFirstLaunch = null;
	private DFForgotPassword mDFForgotPassword = null;
	private DFSignUp mDFSignUp = null;
	private DFProfile mDFProfile = null;
	private Bitmap mBitmapUserPhoto ;

	private final static int NUM_PAGES = 4;
	private final static int INDEX_FIRST_LAUNCH 	= 0;
	private final static int INDEX_FORGOT_PASSWORD 	= 1;
	private final static int INDEX_SIGN_UP 		= 2;
	private final static int INDEX_PROFILE 			= 3;
	ViewPager mViewPager = null;
	
	private App.LOGIN_WEBSITE mLoginWebsite = App.LOGIN_WEBSITE.NONE;
	private UiLifecycleHelper mFacebookUiHelper;
	
	/**
	 * Runs on every session change: an unopened session that failed with an authorization error
	 * shows a dialog with the connecting-to-internet message, and other unopened states are
	 * ignored.
	 */
	private Session.StatusCallback mFacebookStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (session == null || !session.isOpened()) {  
				if (exception instanceof FacebookAuthorizationException) {
					AlertDialog.Builder altDlg = new AlertDialog.Builder(mActivity);
					altDlg.setTitle(R.string.information);
					altDlg.setMessage(R.string.activity_start_alert_msg_connecting_to_internet);
					altDlg.setIcon(android.R.drawable.ic_dialog_info);
					altDlg.setPositiveButton(R.string.button_ok, null);
					altDlg.show();
					return;
				}
			} else {
				// The profile is fetched only while the first launch is unfinished, so session
				// changes later in the app do not overwrite the user fields.
				if (!mApp.isFirstLaunchFinish()) {
					getUserProfile(session);
				}
			}
		}
	};	

	
	/**
	 * Releases the manager instances obtained in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mFBManager.releaseInstance();
		mWeiboManager.releaseInstance();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mFacebookUiHelper != null)
			mFacebookUiHelper.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (mFacebookUiHelper != null)
			mFacebookUiHelper.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mFacebookUiHelper != null)
			mFacebookUiHelper.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (mFacebookUiHelper != null)
			mFacebookUiHelper.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		UtilDBG.logMethod();
		mActivity = (ActivityPanobike)getActivity();
		mApp = (App)mActivity.getApplication();
		
		mFBManager = FacebookLoginManager.getInstance(mActivity);
		mWeiboManager = WeiboLoginManager.getInstance(mActivity);
		
		// Created in onCreateView rather than onCreate, which is why the lifecycle forwards above
		// check for null.
		mFacebookUiHelper = new UiLifecycleHelper(mActivity, mFacebookStatusCallback);
		mFacebookUiHelper.onCreate(savedInstanceState);
		
		View view = inflater.inflate(R.layout.container_first, null);
		
		// Each page fragment is created once and given a back-reference to this container, so it
		// can call the flow-control methods.
		mFirstLaunch = FFirstLaunch.newInstance();
		mFirstLaunch.setFCFirst(this);
		mDFForgotPassword = new DFForgotPassword();
		mDFSignUp = new DFSignUp();
		mDFProfile = new DFProfile();

		mDFForgotPassword.setFContainerFirst(this);
		mDFSignUp.setFContainerFirst(this);
		mDFProfile.setFContainerFirst(this);
		
		// The child fragment manager makes this fragment, not the activity, the owner of the
		// pages.
		MyPagerAdapter pageAdapter = new MyPagerAdapter(getChildFragmentManager());
		mViewPager = (ViewPager) view.findViewById(R.id.first_view_pager);
		
		mViewPager.setAdapter(pageAdapter);
		
		// swallow touches so pages change only through the flow-control methods
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		return view;
	}

	class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returns the prebuilt instance for each index; FragmentPagerAdapter calls getItem only
		 * when it has no stored fragment for a position, so the pages stay the same objects the
		 * flow-control methods use.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
			case INDEX_FIRST_LAUNCH:
				fragment = mFirstLaunch;
				break;
			case INDEX_FORGOT_PASSWORD:
				fragment = mDFForgotPassword;
				break;
			case INDEX_SIGN_UP:
				fragment = mDFSignUp;
				break;
			case INDEX_PROFILE:
				fragment = mDFProfile;
				break;
			// Positions outside 0 to 3 are logged and give null; getCount keeps the pager from
			// asking for them.
			default:
				UtilDBG.e("FContainerFirst, getItem, position" + Integer.toString(position)); 
				fragment = null;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}
	
	public interface OnFirstLaunchListener {
		void onSaveFinish();
	}

	/**
	 * Lets a child page tell the registered listener that saving has finished; nothing happens if
	 * no listener is set.
	 */
	public void finishSave() {
		if (mListener != null) {
			mListener.onSaveFinish();
		}
	}

	private OnFirstLaunchListener mListener;

	public void setListener(OnFirstLaunchListener listener) {
		mListener = listener;
	}

	//////////////////////////////////////////////////////////
	/////////////// Flow control /////////////////////////////
	//////////////////////////////////////////////////////////
	public void goBack() {
		mViewPager.setCurrentItem(INDEX_FIRST_LAUNCH);
	}

	public void gotoForgotPassword() {
		mViewPager.setCurrentItem(INDEX_FORGOT_PASSWORD);
	}

	public void gotoSignUp() {
		mViewPager.setCurrentItem(INDEX_SIGN_UP);
	}

	/**
	 * Switches page first, then asks the profile page to load its data.
	 */
	public void gotoProfile() {
		mViewPager.setCurrentItem(INDEX_PROFILE);
		mDFProfile.readData();
	}

	/**
	 * FACEBOOK or WEIBO marks that one keeper as the main account and clears the other; any other
	 * value, such as NONE, clears both. The social accounts dialog disables the button of
	 * whichever account is marked main.
	 */
	public void setLoginWebsite(App.LOGIN_WEBSITE web) {
		mLoginWebsite = web;
		switch (mLoginWebsite) {
		case FACEBOOK:
			FBAccessTokenKeeper.setIsMainAccount(mActivity, true);
			WeiboAccessTokenKeeper.setIsMainAccount(mActivity, false);
			break;
			
		case WEIBO:
			FBAccessTokenKeeper.setIsMainAccount(mActivity, false);
			WeiboAccessTokenKeeper.setIsMainAccount(mActivity, true);
			break;

		default:
			FBAccessTokenKeeper.setIsMainAccount(mActivity, false);
			WeiboAccessTokenKeeper.setIsMainAccount(mActivity, false);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes by the recorded login site; with NONE the result is dropped, so setLoginWebsite
		// has to run before a social login starts.
		switch (mLoginWebsite) {
			case FACEBOOK: 
				mFacebookUiHelper.onActivityResult(requestCode, resultCode, data);
			break;
			case WEIBO:
				mWeiboManager.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	//////////////////////////////////////////////////////////
	//////////////facebook for profile /////////////////
	private void getUserProfile(final Session session) {
		Request request = Request.newMeRequest(session, 
				new Request.GraphUserCallback() {
					 public void onCompleted(GraphUser user, Response response) {
						// Ignores the reply if the session has since been replaced or the user
						// could not be read.
						if (session == Session.getActiveSession() && user != null) {
							mApp.setUserFirstName(user.getFirstName());
							mApp.setUserLastName(user.getLastName());

							// Gender and email are read from the raw map, so either may be null
							// when the account does not share it.
							String sex = (String) user.asMap().get("gender");
							mApp.setUserSex(sex);
							
							String email = (String) user.asMap().get("email");
							mApp.setUserEmail(email);
							UtilDBG.d("[DEV] loginSocial - email:" + email);
							
							// The token and user id are saved before the account is linked in App.
							FBAccessTokenKeeper.writeAccessToken(mActivity, session.getAccessToken(), user.getId());
							mApp.connectSocial("facebook", user.getId());
							
							 try {
					            	// The picture URL is built from the user id and the session
					            	// token; type=large asks the graph service for the large
					            	// version.
					            	final URL urlUserPhoto =new URL("https://graph.facebook.com/" + user.getId() + "/picture?type=large&method=GET&access_token=" + session.getAccessToken());
					            	UtilDBG.d("[DEV] loginSocial - urlUserPhoto for user:" + user.getId());
					            	
					            	// download the photo off the main thread
					        		new Thread(new Runnable() { 
										@Override
										public void run() {
											try {
												// The stream is closed once decoding ends;
												// decodeStream returns null for data it cannot
												// decode, and the catch below takes any exception
												// from the steps that follow.
												try (InputStream isPhoto = urlUserPhoto.openConnection().getInputStream()) {
													mBitmapUserPhoto = BitmapFactory.decodeStream(isPhoto);
												}
												UtilAvatar.saveUserAvatar(mBitmapUserPhoto);
												
												ByteArrayOutputStream baos = new ByteArrayOutputStream();  
												mBitmapUserPhoto.compress(Bitmap.CompressFormat.PNG, 100, baos);  
												baos.close();
												
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
							    	}).start();
									
									
							    } catch(Exception e) {
							      e.printStackTrace();
							    }
							
						}
					}
		});
		// Runs the request asynchronously; the callback above receives the result.
		request.executeAsync();
	}
}
