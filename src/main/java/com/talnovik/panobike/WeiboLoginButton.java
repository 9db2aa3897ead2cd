package com.talnovik.panobike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

/**
 * A button that signs in to Weibo with the auth info and listener it is given. The hosting
 * activity hands its results on through onActivityResult.
 */
public class WeiboLoginButton extends Button implements View.OnClickListener {

	private WeiboAuth.AuthInfo mAuthInfo;
	private WeiboAuthListener mAuthListener;
	private SsoHandler mSsoHandler;

	public WeiboLoginButton(Context context) {
		super(context);
		setOnClickListener(this);
	}

	public void setWeiboAuthInfo(WeiboAuth.AuthInfo authInfo, WeiboAuthListener listener) {
		mAuthInfo = authInfo;
		mAuthListener = listener;
	}

	@Override
	public void onClick(View v) {
		mSsoHandler = new SsoHandler((Activity) getContext(), new WeiboAuth(getContext(), mAuthInfo));
		mSsoHandler.authorize(mAuthListener);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
