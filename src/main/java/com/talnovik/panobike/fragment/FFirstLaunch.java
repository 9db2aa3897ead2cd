/*
 * Handles the first-launch login page. The login button checks that both fields are filled and
 * passes them to App.loginUser. The sign-up and forgotten-password buttons hand navigation to the
 * FContainerFirst given by setFCFirst. The Facebook and Weibo buttons first record the chosen site
 * on that container; a valid Weibo token is then stored and its uid passed to App.connectSocial.
 * setFCFirst must be called before any button other than login is tapped, because those paths use
 * the container without a null check.
 */
package com.talnovik.panobike.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrenor.cloud.WeiboAccessTokenKeeper;
import com.belrenor.ui.WarningUtil;
import com.belrenor.util.UtilDBG;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.talnovik.panobike.App;
import com.talnovik.panobike.FacebookLoginManager;
import com.talnovik.panobike.R;
import com.talnovik.panobike.WeiboLoginManager;

/**
 * Page 0 of the first launch: log in with e-mail and password, or with Facebook or Weibo, or go
 * to sign up or to the forgotten password.
 */
public class FFirstLaunch extends Fragment implements View.OnClickListener {

	private FContainerFirst mFCFirst;
	private App mApp;
	private EditText mEditEmail;
	private EditText mEditPassword;

	public static FFirstLaunch newInstance() {
		return new FFirstLaunch();
	}

	public void setFCFirst(FContainerFirst container) {
		mFCFirst = container;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The App is fetched here, so onClick depends on the view having been created; no button
		// can be tapped before that.
		mApp = (App) getActivity().getApplication();
		View view = inflater.inflate(R.layout.f_first_launch, container, false);
		mEditEmail = (EditText) view.findViewById(R.id.edit_email);
		mEditPassword = (EditText) view.findViewById(R.id.edit_password);
		view.findViewById(R.id.btn_login).setOnClickListener(this);
		view.findViewById(R.id.btn_sign_up).setOnClickListener(this);
		view.findViewById(R.id.btn_forgot_password).setOnClickListener(this);
		view.findViewById(R.id.btn_login_facebook).setOnClickListener(this);
		view.findViewById(R.id.btn_login_weibo).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			String email = mEditEmail.getText().toString();
			String password = mEditPassword.getText().toString();
			// An empty field would send nothing and leave the progress dialog up.
			if (email.equals("")) {
				WarningUtil.showToastLong(getActivity(), R.string.warning_email_empty);
			} else if (password.equals("")) {
				WarningUtil.showToastLong(getActivity(), R.string.warning_password_empty);
			} else {
				// The outcome does not come back from this call: the profile page or a failure
				// dialog appears later.
				mApp.loginUser(email, password);
			}
			break;
		case R.id.btn_sign_up:
			mFCFirst.gotoSignUp();
			break;
		case R.id.btn_forgot_password:
			mFCFirst.gotoForgotPassword();
			break;
		case R.id.btn_login_facebook:
			// The opened session reaches FContainerFirst's status callback, which fetches the
			// profile and connects to the cloud.
			mFCFirst.setLoginWebsite(App.LOGIN_WEBSITE.FACEBOOK);
			FacebookLoginManager.login(getActivity(), null);
			break;
		case R.id.btn_login_weibo:
			mFCFirst.setLoginWebsite(App.LOGIN_WEBSITE.WEIBO);
			// A new listener is handed to the shared WeiboLoginManager on each tap. It uses
			// getActivity(), which returns null if this fragment has been detached by the time a
			// callback runs.
			WeiboLoginManager.getInstance(getActivity()).setAuthListener(new WeiboAuthListener() {
				@Override
				public void onComplete(Bundle values) {
					Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
					// Only a valid session is stored and connected; an invalid token is dropped
					// without any message.
					if (token.isSessionValid()) {
						WeiboAccessTokenKeeper.writeAccessToken(getActivity(), token);
						// The token's uid is the account key sent to the cloud under the site name
						// "weibo".
						mApp.connectSocial("weibo", token.getUid());
					}
				}

				@Override
				public void onCancel() {
					// Cancel and errors are only logged, so the user stays on this page.
					UtilDBG.d("FFirstLaunch > Weibo login cancelled");
				}

				@Override
				public void onWeiboException(WeiboException e) {
					UtilDBG.e("FFirstLaunch > Weibo login " + e.getMessage());
				}
			});
			break;
		}
	}
}
