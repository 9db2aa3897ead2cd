/*
 * Relays map and route events to registered listeners through one process-wide instance.
 * initInstance must run before getInstance, which returns null until then. Each notify method
 * forwards its arguments unchanged to every listener in registration order. releaseAll discards
 * both the instance and the listener list, so the next initInstance starts with an empty list.
 */
package com.talnovik.panobike;

import java.util.ArrayList;
import java.util.List;

public class RideMapCenter {

	private static RideMapCenter mMapCenter;

	/**
	 * Set to null by releaseAll; the notify and release methods check for that state.
	 */
	private List<OnRideMapListener> mListeners = null;

	private RideMapCenter() {
		mListeners = new ArrayList<OnRideMapListener>();
	}

	// Methods
	public void addOnRideMapListener(OnRideMapListener listener) {
		// The contains check keeps each listener registered at most once, so it is notified once
		// per event.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void releaseOnRideMapListener(OnRideMapListener listener) {
		// The list is null after releaseAll, which has already dropped every listener.
		if (mListeners != null && mListeners.contains(listener)) {
			mListeners.remove(listener);
		}
	}

	public interface OnRideMapListener {
		public void onRestoreMapStatus();
		public void onRouteEnd();
		public void onRouteClear();
		public void onMapNavigationStatusUpdated();
		public void onLocationAndRouteUpdated();
		public void onMapRotateInDegree(double ai);
		public void onMapLocationUpdated(double lat, double lng, boolean bShowZoomDefault);
		public void onRouteStartPointSet(double lat, double lng);
		public void onPrepareRideGroupMemberList();
		public void onRideGroupMemberLocationUpdated(String id, double lat, double lng);
	}

	/**
	 * Does nothing after releaseAll has nulled the list; every notify method below has the same
	 * guard.
	 */
	public void notifyRestoreMapStatus() {
		if (mListeners != null) {
			for (OnRideMapListener listener : mListeners) {
				listener.onRestoreMapStatus();
			}
		}
	}

	public void notifyRouteEnd() {
		if (mListeners != null) {
			for (OnRideMapListener listener : mListeners) {
				listener.onRouteEnd();
			}
		}
	}

	public void notifyRouteClear() {
		if (mListeners != null) {
			for (OnRideMapListener listener : mListeners) {
				listener.onRouteClear();
			}
		}
	}

	public void notifyMapNavigationStatusUpdated() {
		if (mListeners != null) {
			for (OnRideMapListener listener : mListeners) {
				listener.onMapNavigationStatusUpdated();
			}
		}
	}

	public void notifyLocationAndRouteUpdated() {
		if (mListeners != null) {
			for (OnRideMapListener listener : mListeners) {
				listener.onLocationAndRouteUpdated();
			}
		}
	}

	public void notifyMapRotateInDegree(double dDegree) {
		if (mListeners != null) {
			for (OnRideMapListener listener : mListeners) {
				listener.onMapRotateInDegree(dDegree);
			}
		}
	}

	public void notifyMapLocationUpdated(double dLat, double dLng, boolean bShowZoomDefault) {
		if (mListeners != null) {
			for (OnRideMapListener listener : mListeners) {
				listener.onMapLocationUpdated(dLat, dLng, bShowZoomDefault);
			}
		}
	}

	public void notifyRouteStartPointSet(double dRideStartLat, double dRideStartLng) {
		if (mListeners != null) {
			for (OnRideMapListener listener : mListeners) {
				listener.onRouteStartPointSet(dRideStartLat, dRideStartLng);
			}
		}
	}

	public void notifyPrepareRideGroupMemberList() {
		if (mListeners != null) {
			for (OnRideMapListener listener : mListeners) {
				listener.onPrepareRideGroupMemberList();
			}
		}
	}

	public void notifyRideGroupMemberLocationUpdated(String sMemberName, double dLat, double dLng) {
		if (mListeners != null) {
			for (OnRideMapListener listener : mListeners) {
				listener.onRideGroupMemberLocationUpdated(sMemberName, dLat, dLng);
			}
		}
	}

	/**
	 * No lazy creation here: this returns null before initInstance and after releaseAll.
	 */
	public static RideMapCenter getInstance() {
		return mMapCenter;
	}

	/**
	 * Repeated calls keep the existing instance and its listeners.
	 */
	public static void initInstance() {
		if (mMapCenter == null)
			mMapCenter = new RideMapCenter();
	}

	/**
	 * Clearing the list before dropping it means callers that still hold the old instance find no
	 * listeners if they use it again.
	 */
	public void releaseAll() {
		mMapCenter = null;
		mListeners.clear();
		mListeners = null;
	}

}
