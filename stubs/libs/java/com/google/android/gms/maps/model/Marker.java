// Stand-in for Google Play services' map marker: keeps its position, title and visibility.
package com.google.android.gms.maps.model;

public final class Marker {
	private volatile LatLng position;
	private final String title;
	private boolean visible = true;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Shows nothing here; the real marker opens its info window.
	 */
	public void showInfoWindow() {
	}

	public void hideInfoWindow() {
	}
}
