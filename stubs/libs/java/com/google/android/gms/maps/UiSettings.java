// Stand-in for Google Play services' map UI settings: there are no map controls to switch.
package com.google.android.gms.maps;

public final class UiSettings {
	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
