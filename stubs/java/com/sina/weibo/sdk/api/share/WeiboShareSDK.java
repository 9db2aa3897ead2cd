// Stand-in for the Weibo SDK's share service: no network. What is sent is kept and can be read
// back with getSentRequests().
package com.sina.weibo.sdk.api.share;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WeiboShareSDK {

	private static final List<SendMultiMessageToWeiboRequest> sSent = new ArrayList<>();

	public static List<SendMultiMessageToWeiboRequest> getSentRequests() { return new ArrayList<>(sSent); }

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() { return true; }

			@Override
			public boolean checkEnvironment(boolean showDownloadDialog) { return true; }

			@Override
			public boolean isWeiboAppSupportAPI() { return true; }

			@Override
			public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
				sSent.add(request);
				return true;
			}
		};
	}
}
