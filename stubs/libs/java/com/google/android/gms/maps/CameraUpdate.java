// Stand-in for Google Play services' camera move: a target and zoom, or bounds to fit in an area.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int width, height, padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}

	/** The camera after this move: for bounds, their centre at the largest zoom that fits them in the area. */
	CameraPosition apply() {
		if (bounds == null)
			return new CameraPosition(target, zoom);
		double dx = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double dy = Projection.mercatorY(bounds.southwest.latitude) - Projection.mercatorY(bounds.northeast.latitude);
		double scale = Math.min((width - 2 * padding) / Math.max(dx, 1e-9), (height - 2 * padding) / Math.max(dy, 1e-9)) / 256;
		float z = (float) Math.max(2, Math.min(21, Math.log(Math.max(scale, 1)) / Math.log(2)));
		return new CameraPosition(bounds.getCenter(), z);
	}
}
