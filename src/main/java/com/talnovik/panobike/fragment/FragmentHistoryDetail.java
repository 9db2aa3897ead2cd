/*
 * Base class for a single ride's detail screen. It reads the trip index and route points from its
 * arguments in onCreate and fetches the activity and app in onActivityCreated. It then forwards
 * edit, delete and option-menu actions to ActivityMain. It can also log in to Weibo and share the
 * trip's name, start time and a screenshot of the screen.
 */
package com.talnovik.panobike.fragment;

import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.belrenor.cloud.WeiboAccessTokenKeeper;
import com.belrenor.util.UtilLocale;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.WeiboLoginButton;
import com.talnovik.panobike.WeiboConstants;
import com.talnovik.panobike.data.TripData;
import com.talnovik.panobike.dialogfragment.DFMenuOptions;

import java.util.ArrayList;

public abstract class FragmentHistoryDetail extends Fragment
{
	public static final String LIST_RIDE_ROUTE = "list_ride_route";
	public static final String INDEX_RIDE_DATA = "index_ride_data";

	protected ArrayList<LatLng> mLatLngArrRideRoute;
	/**
	 * Stays -1 when the arguments lack INDEX_RIDE_DATA.
	 */
	protected int miIndexThisRideData = -1;

	protected ActivityMain mActivityMain;
	protected App mApp;
	
	protected View mRootView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Requires the fragment to have been given arguments; the route is null if LIST_RIDE_ROUTE
		// was not supplied.
		Bundle b = getArguments();
		miIndexThisRideData = b.getInt(INDEX_RIDE_DATA, -1);
		mLatLngArrRideRoute = (ArrayList<LatLng>) b.getSerializable(LIST_RIDE_ROUTE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Calls that use mActivityMain or mApp only work after this point.
		mActivityMain = (ActivityMain) getActivity();
		mApp = (App) mActivityMain.getApplication();
	}
	
	public int getIndexThisRideData()
	{
		return miIndexThisRideData;
	}
	
	public ArrayList<LatLng> getLatLngArrRideRoute()
	{
		return mLatLngArrRideRoute;
	}
	
	public void showEditDialog()
	{
		mActivityMain.renameRideDataTitle(miIndexThisRideData);
	}
	
	public void showDeleteDialog()
	{
		mActivityMain.showDeleteDialog(miIndexThisRideData);
	}
	
	/**
	 * The option sheet (Facebook, Weibo, edit, delete) acts on this ride; its shares send this
	 * screen as their image.
	 */
	public void showMenuOptions()
	{
		// mRootView must be set before this call. The view is drawn into the bitmap the activity
		// returns, so the screenshot is ready before the dialog opens.
		mActivityMain.setDetailScreenShot(mRootView);
		mRootView.draw(new Canvas(mActivityMain.getDetailScreenShot()));
		DFMenuOptions dlg = new DFMenuOptions();
		dlg.setFragmentHistoryDetail(this);
		dlg.showHelper(mActivityMain, true);
	}
	
	/**
	 * Configures a login button held by the activity and triggers its click in code to start
	 * authorization; the result arrives in MyWeiboAuthListener.
	 */
	public void loginWeiboAndShare()
	{
		mActivityMain.mWeiboLoginButton = new WeiboLoginButton(mActivityMain);
		WeiboAuth.AuthInfo weiboAuthInfo = new WeiboAuth.AuthInfo(mActivityMain, WeiboConstants.APP_KEY, WeiboConstants.REDIRECT_URL, WeiboConstants.SCOPE);
		mActivityMain.mWeiboLoginButton.setWeiboAuthInfo(weiboAuthInfo, new MyWeiboAuthListener());
		mActivityMain.mWeiboLoginButton.onClick(null);
	}
	
	
	private class MyWeiboAuthListener implements WeiboAuthListener
	{
		@Override
		public void onComplete(Bundle values)
		{
			// A valid session saves the token and shares. Otherwise a toast reports the failure,
			// adding the returned code when one is present.
			Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
			if (accessToken.isSessionValid())
			{
				WeiboAccessTokenKeeper.writeAccessToken(mActivityMain, accessToken);
				
		        IWeiboShareAPI weiboShareApi = WeiboShareSDK.createWeiboAPI(mActivityMain, WeiboConstants.APP_KEY);
		        weiboShareApi.registerApp();
		        
		        try
				{
					// A failed environment check goes through the same catch as an exception
					// thrown by checkEnvironment, so both show one toast and stop before sharing.
					if (!weiboShareApi.checkEnvironment(true))
					{
						WeiboShareException e = new WeiboShareException();
						throw e;
					}
				}
				catch (WeiboShareException e)
				{
					Toast.makeText(mActivityMain, "WeiboShareException.", Toast.LENGTH_LONG).show();
					return;
				}

		        
		        
		        if (!weiboShareApi.isWeiboAppSupportAPI())
		        {
		        	Toast.makeText(mActivityMain, "Weibo API is not supported.", Toast.LENGTH_SHORT).show();
		        }
		        else
		        {
		        	TextObject txtObj = new TextObject();
		        	// The trip index must still be valid here, since the trip is looked up again
		        	// when authorization completes.
		        	TripData trip = mApp.getTripHistory(miIndexThisRideData);
		        	String strDatetime = UtilLocale.unixTimeToString(trip.beginDate_unix, UtilLocale.DateFmt.YMDHM);
		        	txtObj.text = trip.name + " " + strDatetime;
		        	
		        	ImageObject imgObj = new ImageObject();
		        	imgObj.setImageObject(mActivityMain.getDetailScreenShot());
		        	
		        	WeiboMultiMessage weiboMsg = new WeiboMultiMessage();
		        	weiboMsg.textObject = txtObj;
		        	weiboMsg.imageObject = imgObj;
		        	
		        	SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		        	// The current time in milliseconds gives each share request a distinct
		        	// transaction id.
		        	request.transaction = String.valueOf(System.currentTimeMillis());
		        	request.multiMessage = weiboMsg;
		        	weiboShareApi.sendRequest(request);
		        }
	        	        
			}
			else
			{
				String code = values.getString("code");
				String message = "Auth failed!!!";
				if (!TextUtils.isEmpty(code))
				{
					message = message + "\nObtained code: " + code;
				}
				Toast.makeText(mActivityMain, message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel()
		{
			Toast.makeText(mActivityMain, "Weibo authorization cancelled.", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e)
		{
			Toast.makeText(mActivityMain, "Weibo authorization exception.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Subclasses supply the share action for their own screen.
	 */
	protected abstract void doShare();
}
