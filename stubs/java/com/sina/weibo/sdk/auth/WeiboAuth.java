// Stand-in for the Weibo SDK's WeiboAuth: the app's key, redirect and scope.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {}

	public WeiboAuth(Context context, AuthInfo authInfo) {}

	public static class AuthInfo {
		public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {}
	}
}
