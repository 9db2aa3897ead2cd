/*
 * Shows a dialog with two buttons that link or unlink the user's Facebook and Weibo accounts,
 * labelling each button from the stored login state when the dialog's activity is created. A click
 * on a linked button logs out: Facebook directly, and Weibo through a request whose JSON reply
 * must say "result" is "true" before the stored token is cleared. A click on an unlinked Facebook
 * button starts a login. Login outcomes arrive asynchronously through the Facebook status callback
 * and the Weibo auth listener, which call the link helpers to update the flag and the label. The
 * dialog registers with the host activity for activity results, forwards each one to both SDK
 * helpers, and passes its lifecycle calls on to the Facebook UI helper.
 */
package com.talnovik.panobike.dialogfragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.belrenor.cloud.FBAccessTokenKeeper;
import com.belrenor.cloud.WeiboAccessTokenKeeper;
import com.belrenor.ui.WarningUtil;
import com.belrenor.util.UtilDBG;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.talnovik.panobike.ActivityPanobike;
import com.talnovik.panobike.FacebookLoginManager;
import com.talnovik.panobike.R;
import com.talnovik.panobike.WeiboLoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DFSocialAccounts extends DFBase implements View.OnClickListener, ActivityPanobike.onActivityResultListener {
	
	private Button 	mBtnFacebook;
	private Button mBtnWeibo;
	
	/**
	 * Cached link state that decides whether the next click logs out or logs in; linkFacebook and
	 * linkWeibo keep it in step with the button labels.
	 */
	private boolean mIsFBLogined = false;
	private boolean mIsWeiboLogined = false;
	
	/**
	 * Created only in onActivityCreated, so the lifecycle forwards below test it for null in case
	 * they run before that.
	 */
	private UiLifecycleHelper mFacebookUiHelper = null;
	private FacebookLoginManager mFacebookManager = null;
	private WeiboLoginManager 	 mWeiboManager = null;

	@Override
	DLGID getDialogId() {
		return DLGID.SOCIAL_ACCOUNTS;
	}
	
	@Override
	int getDialogTheme() {
		return R.style.MXWThemeDF;
	}
	
	/**
	 * Left empty: this dialog reads link state directly from the token keepers and login managers
	 * in onActivityCreated.
	 */
	@Override
	public void updateView() {
	}

	@Override
	void readData() {
	}

	@Override
	void saveData() {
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
	
	/**
	 * Releases both manager instances obtained in onActivityCreated and detaches from the
	 * activity, so later activity results no longer reach this dialog.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mFacebookManager.releaseInstance();
		mWeiboManager.releaseInstance();
		((ActivityPanobike)mActivity).setOnActivityResultListener(null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		UtilDBG.logMethod();
		return inflater.inflate(R.layout.df_social_accounts, container);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity 				= getActivity();
		((ActivityPanobike)mActivity).setOnActivityResultListener(this);
		mFacebookManager		= FacebookLoginManager.getInstance(mActivity);
		mWeiboManager 			= WeiboLoginManager.getInstance(mActivity);
		
		// The callback receives Facebook session changes, including the one that follows a login
		// started from onClick; onCreate gets the saved state so the helper can restore its
		// session.
		mFacebookUiHelper = new UiLifecycleHelper(mActivity, new FBStatusCallback());
		mFacebookUiHelper.onCreate(savedInstanceState);

		View rootView = getView();
		mBtnFacebook = (Button) rootView.findViewById(R.id.btn_link_fb);
		mBtnFacebook.setOnClickListener(this);
		mBtnWeibo = (Button) rootView.findViewById(R.id.btn_link_weibo);
		mBtnWeibo.setOnClickListener(this);
		
		mIsFBLogined = checkFbLogined();
		mIsWeiboLogined = checkWeiboLogined();
		
		if (mIsFBLogined) {
			mBtnFacebook.setText(R.string.str_linked);
		}

		if (mIsWeiboLogined) {
			mBtnWeibo.setText(R.string.str_linked);
		}
		
		// The account used as the main login cannot be unlinked here, so its button is disabled
		// while its label may still say linked.
		if(FBAccessTokenKeeper.isMainAccount(mActivity))
			mBtnFacebook.setEnabled(false);
		
		if(WeiboAccessTokenKeeper.isMainAccount(mActivity))
			mBtnWeibo.setEnabled(false);
		
		UtilDBG.d("[DEV] facebook main : " + FBAccessTokenKeeper.isMainAccount(mActivity) + ", Weibo main : " + WeiboAccessTokenKeeper.isMainAccount(mActivity));

		setTitle(R.string.profile_social_accounts);
		setupButtons(rootView);
	}

	private boolean checkFbLogined() {
		return FacebookLoginManager.isFBLogined();
	}

	/**
	 * Linked means a stored token exists and its session is still valid; an expired token counts
	 * as not linked.
	 */
	private boolean checkWeiboLogined() {
		Oauth2AccessToken accessToken = WeiboAccessTokenKeeper.readAccessToken(mActivity);
		return (accessToken != null && accessToken.isSessionValid());
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// onClick
	private void linkFacebook(boolean isLogined) {
		// Keeps the flag and the label together; called from onClick on logout and from
		// FBStatusCallback when a session opens.
		mIsFBLogined = isLogined;
		if (isLogined) {
			mBtnFacebook.setText(R.string.str_linked);
		} else {
			mBtnFacebook.setText(R.string.str_unlink);
		}
	}

	private void linkWeibo(boolean isLogined) {
		mIsWeiboLogined = isLogined;
		if (isLogined) {
			mBtnWeibo.setText(R.string.str_linked);
		} else {
			mBtnWeibo.setText(R.string.str_unlink);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_link_fb:{
				if (mIsFBLogined) { 
					FacebookLoginManager.logout(mActivity); // logout
					linkFacebook(false);
				} else {
					FacebookLoginManager.login(mActivity, null); // login
				}
				break;
			}
			case R.id.btn_link_weibo: { 
				if (mIsWeiboLogined) {
					// Weibo logout is asynchronous: the flag and label change only when
					// LogOutRequestListener sees a successful reply.
					mWeiboManager.setLogoutListener(new LogOutRequestListener());
					mWeiboManager.logout(WeiboAccessTokenKeeper.readAccessToken(getActivity()));
				} else {
					mWeiboManager.setAuthListener(new AuthListener());
				}
				break;
			}
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Social for Authorization 	
	private class LogOutRequestListener implements RequestListener {
		public void onComplete(String response) {
			// An empty reply, or a "result" other than "true" (compared without case), leaves the
			// token and linked state untouched; a reply without the key throws JSONException,
			// which is only printed.
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject json = new JSONObject(response);
					String result = json.getString("result");
					if ("true".equalsIgnoreCase(result)) {
						WeiboAccessTokenKeeper.clear(mActivity);
						linkWeibo(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	
		public void onWeiboException(WeiboException e) {
			UtilDBG.e("onWeiboException : " + e.toString());
		}
	}
	
	private class AuthListener implements WeiboAuthListener {
		public void onComplete(Bundle values) {
			// The valid token is stored before the label flips, so a later checkWeiboLogined sees
			// the account as linked.
			Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
			if (accessToken != null && accessToken.isSessionValid()) {
				WeiboAccessTokenKeeper.writeAccessToken(mActivity, accessToken);
				linkWeibo(true);
			} else {
				// Without a usable token, any "code" in the bundle is appended to the toast; for a
				// code "abc" the text is "Auth failed!!!", a new line, then "Obtained the code:
				// abc".
				String code = values.getString("code");
				String message = "Auth failed!!!";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				WarningUtil.showToastLong(mActivity, message);
			}
		}
	
		public void onCancel() {
			UtilDBG.d("[DEV] AuthListener - onCancel ");
		}
	
		public void onWeiboException(WeiboException e) {
			UtilDBG.d("[DEV] AuthListener - onWeiboException ");
		}
	}	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Social for Authorization 	
	protected class FBStatusCallback implements Session.StatusCallback{
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			if(exception !=null){
				UtilDBG.d("[DEV] facebook exception : " + exception.getMessage());
			}

			UtilDBG.d("[DEV] facebook Session State : " + session.getState());
			// Only an opened session marks Facebook as linked; closed or failed states change
			// nothing, so the button keeps its current label.
			if (session != null && session.isOpened()) {
				UtilDBG.d("[DEV] facebook Session opened");
				linkFacebook(true);
			}		
		}
		
	}


	/**
	 * Every result goes to both helpers, which decide for themselves whether the request code
	 * belongs to them.
	 */
	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		// facebook 
		if (mFacebookUiHelper != null) {
			mFacebookUiHelper.onActivityResult(requestCode, resultCode, data);
		}

		// weibo 
		if (mWeiboManager != null) {
			mWeiboManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
}
