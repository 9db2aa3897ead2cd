/*
 * Feeds device locations from the Baidu location client to a PanoLocationListener. The constructor
 * registers the callback and asks for high-accuracy bd09ll fixes every 5000 ms, with GPS, address
 * and heading. startLocationUpdate and stopLocationUpdate start and stop the client, and release
 * stops it and drops both client and listener. Each fix is compared with the previous one and
 * passed on only when it moved more than 2 metres.
 */
package com.talnovik.panobike.map;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

public class BaiduLocationManager implements PanoLocationManager {

	private Context mContext = null;
	private PanoLocationListener mListener;

	private LocationClient mLocationClient = null;
	/**
	 * Updated on every fix, whether or not it was passed on, so the 2 metre test compares
	 * consecutive fixes; a rider moving 1.5 m per fix is never reported.
	 */
	private BDLocation mPreLocation = null;

	private BDLocationListener mBaiduLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				double dLat = location.getLatitude();
				double dLng = location.getLongitude();
				double dAlt = location.getAltitude();

				double distance;
				// The first fix takes a distance of 10, above the threshold, so it always reaches
				// the listener.
				if (mPreLocation == null) {
					distance = 10;
					mPreLocation = location;
				} else {
					distance = DistanceUtil.getDistance(new LatLng(dLat, dLng),
							new LatLng(mPreLocation.getLatitude(),
									mPreLocation.getLongitude()));
				}
				mPreLocation = location;

				// 距離2公尺以上時，才更新，降低畫面轉換的動畫次數
				if (distance > 2) {
					// 更新 所有的畫面資訊，除了 maps
					if (mListener != null) {
						// The position goes out before the address string, which is passed on as
						// the SDK returns it.
						mListener.onLocationChanged(dLat, dLng, dAlt);
						mListener.onAddressGot(location.getAddrStr());

					}
				}
			}
		}
	};

	public BaiduLocationManager(Context context) {
		mContext = context;
		// 定位用
		mLocationClient = new LocationClient(mContext.getApplicationContext());
		mLocationClient.registerLocationListener(mBaiduLocationListener);
		LocationClientOption option = new LocationClientOption();// 配置定位SDK参数
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式 高精度
		option.setCoorType("bd09ll");// 设置坐标类型 百度经纬度坐标系 bd09ll
		option.setScanSpan(5000);// 设置发起定位请求的间隔时间为大于等于1000ms的才有效,设置0時only once
		option.setIsNeedAddress(true);// 设置定位结果是否包含地址信息（比如：XX市XX区XX路）
		option.setNeedDeviceDirect(true);// 返回的定位结果包含手机机头的方向 true代表需要，false代表不需要
		option.setOpenGps(true);// Open gps

		mLocationClient.setLocOption(option);
	}

	@Override
	public void setLocationListener(PanoLocationListener listener) {
		mListener = listener;
	}

	@Override
	public void release() {
		stopLocationUpdate();
		// After release the client is null, so start, stop and release must not be called again.
		mLocationClient = null;
		mListener = null;
	}

	@Override
	public void startLocationUpdate() {
		mLocationClient.start();
	}

	@Override
	public void stopLocationUpdate() {
		mLocationClient.stop();
	}

	@Override
	public void setRideDataTitleByStartAddress(double dLat, double dLng) {

	}

}
