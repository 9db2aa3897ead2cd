package com.talnovik.panobike.map;

import android.support.v4.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.talnovik.panobike.RideGroupMember;

import java.util.List;

/**
 * Map operations shared by the map SDK implementations, so screens don't depend on one SDK.
 */
public interface MapAdapter {

	public void attachMap(FragmentManager f, int iContainerViewId);

    public void detachMap(FragmentManager f);

	public void replaceMap(FragmentManager f, int iContainerViewId);

	public void setOnMapCallback(OnMapCallback mapCallback);

	public void clear();

	public void onResume();

	public void onPause();

	public void snapShot();

	public void initialMap();

	public void updateLocationAndRoute();

	/**
	 * When bUseDefaultMapZoom is true, the camera goes to the default zoom level; otherwise an
	 * implementation may keep the current zoom.
	 */
	public void updateCurrentLocation(double dLatitude, double dLongitude, boolean bUseDefaultMapZoom);

	public void setStartPoint(double dLatitude, double dLongitude);

	public void setEndPoint(double dLatitude, double dLongitude);

	public void endRoute();

	public void clearRoute();

	public void restoreMapStatus();

	public void rotateMapInDegree(double dDegree);

	/** Shows a ride group member as a marker with its name at the given position. */
	public void updateRideGroupMemberMarker(RideGroupMember member, double dLat, double dLng);

	/**
	 * 更新地图的类型
	 *
	 * @param iMapType 地图类型
	 */
	public void updateMapType(int iMapType);

	/**
	 * 根据最佳视图和当前的行车数据填充最终行车状态的地图数据
	 *
	 * @param iBestView 最佳视图
	 *
	 * @param listRideRoute 行车路线
	 */
	public void fillInRideDataDetail(int iBestView, List<LatLng> listRideRoute);

	/**
	 * 检查 map fragment 是否存在
	 *
	 * @return map fragment 不存在时, 返回true; 否则，返回 false.
	 */
	boolean isFragmentDetached();

}
