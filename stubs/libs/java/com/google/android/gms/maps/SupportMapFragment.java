// Stand-in for Google Play services' map fragment: shows a plain light view and hands out one in-memory GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xffe8e4dc);
		map.view = view;
		return view;
	}

	/**
	 * Never null here, even before onCreateView; the real getMap returns null until the fragment's
	 * view is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		callback.onMapReady(map);
	}
}
