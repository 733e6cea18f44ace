// Stand-in for Google Play services' map projection: Web-Mercator between the camera's map and the view's pixels.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final CameraPosition camera;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	/** Web-Mercator y of a latitude, 0 at the top of the world and 1 at the bottom. */
	static double mercatorY(double latitude) {
		double s = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private double worldSize() {
		return 256 * Math.pow(2, camera.zoom);
	}

	public Point toScreenLocation(LatLng p) {
		double w = worldSize();
		double x = (p.longitude - camera.target.longitude) / 360 * w + width / 2.0;
		double y = (mercatorY(p.latitude) - mercatorY(camera.target.latitude)) * w + height / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point p) {
		double w = worldSize();
		double lng = camera.target.longitude + (p.x - width / 2.0) / w * 360;
		double y = mercatorY(camera.target.latitude) + (p.y - height / 2.0) / w;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), lng);
	}
}
