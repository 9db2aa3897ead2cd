// Stand-in for Google Maps' UiSettings: there are no map controls to show.
package com.google.android.gms.maps;

public class UiSettings {

	public void setMyLocationButtonEnabled(boolean enabled) {}

	public void setZoomControlsEnabled(boolean enabled) {}

	public void setCompassEnabled(boolean enabled) {}
}
