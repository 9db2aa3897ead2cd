// Stand-in for the Weibo SDK's SsoHandler, a sign-in service: no network. Authorizing signs in the
// local account of social_accounts.properties and answers from the main thread.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import stubs.LocalAccounts;

public class SsoHandler {

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {}

	public void authorize(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String uid = LocalAccounts.get("weibo.uid");
				if (uid == null) {
					listener.onWeiboException(new WeiboException("no local account"));
					return;
				}
				Bundle values = new Bundle();
				values.putString("uid", uid);
				values.putString("access_token", LocalAccounts.get("weibo.token"));
				values.putString("expires_in", LocalAccounts.get("weibo.expires_in"));
				listener.onComplete(values);
			}
		});
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {}
}
