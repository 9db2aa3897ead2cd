package com.talnovik.panobike;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.belrenor.util.UtilDBG;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.LogoutAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that wraps Weibo SSO login and token logout for one hosting Activity.
 */
public class WeiboLoginManager {

    protected WeiboAuth mWeiboAuth;

    protected SsoHandler mSsoHandler;

    protected Activity mActivity;

    private static WeiboLoginManager mManager = null;

    private RequestListener mLogoutListener;

    public void setLogoutListener(RequestListener listener) {
        mLogoutListener = listener;
    }

    private WeiboLoginManager(Activity activity) {
        this.mActivity = activity;
        // Step 1:create WeiboAuth object
        mWeiboAuth = new WeiboAuth(this.mActivity,WeiboConstants.APP_KEY,
                WeiboConstants.REDIRECT_URL,WeiboConstants.SCOPE);
        //if you do not have weibo client,the page will be intented to browser
        mSsoHandler = new SsoHandler(this.mActivity,this.mWeiboAuth);
    }

    /**
     * The first Activity passed in is kept. Later calls with another Activity still get the
     * instance bound to the first one until releaseInstance clears it.
     */
    public static synchronized WeiboLoginManager getInstance(Activity activity) {
        if (null == mManager) {
            mManager = new WeiboLoginManager(activity);
        }
        return mManager;
    }

    /**
     * Clears the singleton so the next getInstance builds a new one. The old instance cannot
     * authorize again, because its handler is now null.
     */
    public void releaseInstance() {
        this.mActivity = null;
        this.mWeiboAuth = null;
        this.mSsoHandler = null;
        mManager = null;
        this.mLogoutListener = null;
    }

    /**
     * Starts authorization at once rather than just storing the listener. The result reaches the
     * listener only if the host forwards onActivityResult below.
     */
    public void setAuthListener(WeiboAuthListener mAuthListener) {
        Log.e("WeiboLoginManager", "[RYAN] setAuthListener - mSsoHandler = " + mSsoHandler);
        //Step 2:if you do not have client,the page will be intented to browser
        //get the result of login
        mSsoHandler.authorize(mAuthListener);
    }

    /**
     * Must be called from the hosting Activity's onActivityResult so SSO can finish. The null
     * check covers calls after releaseInstance.
     */
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        Log.e("WeiboLoginManager", "[RYAN] onActivityResult - mSsoHandler = " + mSsoHandler);
        // SSO Priority for login
        if (null != mSsoHandler) {
            mSsoHandler.authorizeCallBack(requestCode,resultCode,data);
        }
    }

    /**
     * Logs out the given token and forwards the result to the logout listener.
     */
    public void logout(Oauth2AccessToken token) {
        // With no token or an expired session, nothing is sent and the logout listener is never
        // called.
        if (null == token || !token.isSessionValid()) {
            return;
        }
        // logout from sdk
        LogoutAPI api = new LogoutAPI(token);
        api.logout(new RequestListener() {
            @Override
            public void onComplete(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.isNull("error")) {
                            String value = obj.getString("result");
                            "true".equalsIgnoreCase(value);
                        } else {
                            String code = obj.getString("error_code");
                            code.equals("21317");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The raw response is always forwarded, even when it is empty or not valid JSON.
                if (null != mLogoutListener) {
                    mLogoutListener.onComplete(response);
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                UtilDBG.e("WeiboException： " + e.getMessage());
                if (null != mLogoutListener) {
                    mLogoutListener.onWeiboException(e);
                }
            }
        });
    }
}
