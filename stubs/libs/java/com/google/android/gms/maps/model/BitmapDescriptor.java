// Stand-in for Google Play services' marker icon: holds the drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
