// Stand-in for the Weibo SDK's LogoutAPI: no network; a valid token logs out.
package com.sina.weibo.sdk.openapi;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

public class LogoutAPI {

	private final Oauth2AccessToken mToken;

	public LogoutAPI(Oauth2AccessToken token) { mToken = token; }

	public void logout(final RequestListener listener) {
		final boolean valid = mToken.isSessionValid();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Canned reply chosen by token validity, where the real SDK asks Weibo's server.
				listener.onComplete(valid ? "{\"result\":\"true\"}" : "{\"error\":\"expired_token\",\"error_code\":\"21317\"}");
			}
		});
	}
}
