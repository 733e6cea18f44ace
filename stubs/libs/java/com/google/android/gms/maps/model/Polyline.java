// Stand-in for Google Play services' map polyline: keeps the points it was drawn with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final PolylineOptions options;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(options.points);
	}
}
