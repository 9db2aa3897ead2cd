// Stand-in for the Baidu map SDK's MapStatusUpdate: a change to apply to the map status.
package com.baidu.mapapi.map;

public abstract class MapStatusUpdate {

	abstract MapStatus apply(MapStatus current);
}
