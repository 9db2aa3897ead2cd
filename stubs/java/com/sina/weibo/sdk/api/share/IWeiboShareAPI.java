// Stand-in for the Weibo SDK's IWeiboShareAPI.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.exception.WeiboShareException;

public interface IWeiboShareAPI {
	boolean registerApp();
	boolean checkEnvironment(boolean showDownloadDialog) throws WeiboShareException;
	boolean isWeiboAppSupportAPI();
	boolean sendRequest(SendMultiMessageToWeiboRequest request);
}
