// Stand-in for the Baidu map SDK's UiSettings: there are no map controls to show.
package com.baidu.mapapi.map;

public class UiSettings {

	public void setCompassEnabled(boolean enabled) {}
}
