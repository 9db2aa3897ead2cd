// Stand-in for the Baidu map SDK's Overlay, the base of markers and polylines.
package com.baidu.mapapi.map;

import java.util.List;

public abstract class Overlay {

	private final List<Overlay> mOnMap;

	Overlay(List<Overlay> onMap) { mOnMap = onMap; }

	public void remove() { mOnMap.remove(this); }
}
