// Stand-in for the Baidu map SDK's OverlayOptions, the base of marker and polyline options.
package com.baidu.mapapi.map;

import java.util.List;

public abstract class OverlayOptions {

	abstract Overlay create(List<Overlay> onMap);
}
