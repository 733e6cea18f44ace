/*
 * Lets the user pick a trip's start point on a map. The center of the map becomes the start place,
 * either by looking up the address after each camera move or by a place handed in through
 * setPlace. onCreateView inflates the layout, and onViewCreated wires the map, the buttons, the
 * guide overlay and a location poll. The map arrives asynchronously. Each camera change starts a
 * LookForAdress task, whose result becomes selectedPlace and the start of MainActivity's trip
 * options. Two Handlers run delayed work on the main thread: a 200 ms poll that centers the map
 * once a location and the map both exist, and a 10 s auto-hide of the guide.
 */
package ma.itaxi.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import ma.itaxi.android.BuildConfig;
import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.beans.Place;
import ma.itaxi.android.utils.FragmentsManager;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.PreferencesManager;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyTextView;

/**
 * Registers itself with the trip-options child fragment, so edits made there are copied back into
 * the activity through OnOptionsChange.
 */
public class StartFragment extends Fragment implements View.OnClickListener, TripOptionsFragment.OnTripOptionsChangeListener {
	/**
	 * Static, so it is shared by every instance. onCreateView detaches the view from any earlier
	 * parent before replacing it.
	 */
	private static View view;
	private GoogleMap googleMap;
	private ImageView imgSatelite, imgLocation;
	private String keyword;
	/**
	 * Center of the last camera position, updated on every camera change and passed to the search
	 * screen as its origin.
	 */
	private double latitude, longitude;
	private MainActivity main;
	private boolean firstTime;
	private ProgressBar progressSearch;
	private MyTextView txtSearch;
	private LookForAdress adressTask;
	/**
	 * One-shot suppression flag. setPlace clears it so its own camera move triggers no lookup, and
	 * the next camera change sets it back to true.
	 */
	private boolean enableAddressFromMapMovement;
	/**
	 * Stays null until a lookup succeeds or setPlace runs. The next button does nothing while it
	 * is null.
	 */
	private Place selectedPlace;
	private LinearLayout pinsIndicator;
	final Handler handler = new Handler();
	private TripOptionsFragment tripOptionsFragment;
	/**
	 * Static reference to the most recently created instance, set in onCreateView.
	 */
	public static Fragment instance;
	Handler hGoToCurrentLocationWhenAvailable = new Handler();
	// Polls until the activity has its first location fix and the map is ready, then centers the
	// map on it
	Runnable rGoToCurrentLocationWhenAvailable = new Runnable() {
		@Override
		public void run() {
			if (main.waitingForInitialLocation || googleMap == null) {
				// Re-checks every 200 ms until the activity has its first location and
				// getMapAsync has handed over the map.
				hGoToCurrentLocationWhenAvailable.postDelayed(this, 200);
			} else {
				// Both init and onResume post this runnable, so two polling chains can be queued.
				// Removing the callbacks here ends the other chain once one chain has succeeded.
				goToCurrentLocation();
				hGoToCurrentLocationWhenAvailable.removeCallbacks(this);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must be set before the poll runs, since the runnable reads
		// main.waitingForInitialLocation.
		main = (MainActivity) MainActivity.main;
		firstTime = true;
		instance = this;
		// The static view may still be attached to the container of an earlier instance, so it is
		// removed before inflating again.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) parent.removeView(view);
		}
		try {
			// If inflation throws, the previous static view, or null, is returned.
			view = inflater.inflate(R.layout.fragment_start, container, false);
		} catch (InflateException e) {

			e.printStackTrace();
		}
		return view;
	}
	
	private void init(View view) {
		enableAddressFromMapMovement = true;
		txtSearch = (MyTextView) view.findViewById(R.id.txt_search);
		progressSearch = (ProgressBar) view.findViewById(R.id.progress_search);
		pinsIndicator = (LinearLayout) view.findViewById(R.id.pin_indicators);
		imgSatelite = (ImageView) view.findViewById(R.id.img_satelite);
		imgLocation = (ImageView) view.findViewById(R.id.img_location);
		// The layout must contain trip_options, or the next line throws.
		tripOptionsFragment = (TripOptionsFragment) getChildFragmentManager().findFragmentById(R.id.trip_options);
		tripOptionsFragment.setOptionsChangedListener(this);
		((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_start)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(final GoogleMap map) {
				googleMap = map;
				disableClickOnMarkers();
				googleMap.getUiSettings().setZoomControlsEnabled(true);
				googleMap.setMyLocationEnabled(true);
				googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition position) {
						Log.e("lat : " + position.target.latitude + " / lng : " + position.target.longitude);
						latitude = position.target.latitude;
						longitude = position.target.longitude;
						if (enableAddressFromMapMovement) {
							// The pending lookup is cancelled before a new one starts, so only the
							// newest position's address can reach the start place.
							stopingTask();
							adressTask = new LookForAdress(position.target);
							adressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						enableAddressFromMapMovement = true;
					}
				});
			}
		});
		// In the "budget" flavor, the trip-options panel is hidden.
		if (BuildConfig.FLAVOR.equals("budget")) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().hide(tripOptionsFragment).commit();
		}
		view.findViewById(R.id.txt_search).setOnClickListener(this);
		view.findViewById(R.id.btn_next).setOnClickListener(this);
		view.findViewById(R.id.img_close).setOnClickListener(this);
		imgSatelite.setOnClickListener(this);
		imgLocation.setOnClickListener(this);
		
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// With GPS off, only the dialog is shown and no poll starts. onResume repeats this check,
		// so returning with GPS on starts the poll.
		if (!isGPSEnabled) {
			((MainActivity) getActivity()).showGPSDialog();
		} else {
			goToCurrentLocationWhenReady();
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		init(view);
		showGuide();
	}
	
	private void setProgression(final boolean prog) {
		progressSearch.setVisibility(prog ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			((MainActivity) getActivity()).setTitle(getString(R.string.title_start));
			((MainActivity) getActivity()).showLeftIcon(R.drawable.menu);
			((MainActivity) getActivity()).showRightIcon(R.drawable.favori);
		}
		// Each resume reloads the activity's current trip options into the child fragment.
		tripOptionsFragment.setTripOptions(((MainActivity) getActivity()).getTripOptions());
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!isGPSEnabled) {
			((MainActivity) getActivity()).showGPSDialog();
		} else {
			goToCurrentLocationWhenReady();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.txt_when:
				showDialog(getActivity(), getString(R.string.msg_coming_soon));
				break;
			case R.id.btn_next:
				// Without a connection or a chosen place, the tap is ignored silently.
				if (Utils.isConnected(getActivity()) && selectedPlace != null) {
					MainActivity main = (MainActivity) MainActivity.main;
					main.getTripOptions().setStart(selectedPlace);
					main.showEndFragment();
				}
				break;
			case R.id.txt_search:
				// The search screen gets "start" as its source and the current map center as its
				// origin.
				Fragment mFragment = new SearchFragment();
				Bundle mBundle = new Bundle();
				mBundle.putString("source", "start");
				mBundle.putDouble("latitude", latitude);
				mBundle.putDouble("longitude", longitude);
				mFragment.setArguments(mBundle);
				FragmentsManager.switchContentAnim(getActivity(), mFragment, mFragment.getClass().toString() + "FRAGMENT_START", R.id.container, false, true, true);
				break;
			case R.id.img_satelite:
				toggleMap();
				break;
			case R.id.img_location:
				goToCurrentLocation();
				break;
			case R.id.img_close:
				// Cancels the pending auto-hide and does its work at once: marks the guide as seen
				// and hides it.
				if (handler != null && runnable != null) {
					handler.removeCallbacks(runnable);
					PreferencesManager.saveBooleanToSharedPreferences(getActivity(), "TAXI_SP_FIRST_TIME", true);
					pinsIndicator.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}
	}
	
	public void setup() {
	}
	
	/**
	 * Only mapType has an effect here. Any value other than MAP_TYPE_NORMAL selects satellite.
	 */
	public void setVariables(int passengers, String coupon, int mapType) {
		if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
			imgSatelite.setImageDrawable(getResources().getDrawable(R.drawable.satelite_normal));
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else {
			imgSatelite.setImageDrawable(getResources().getDrawable(R.drawable.satelite_active));
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
	}
	
	/**
	 * Any type other than satellite, for example terrain, switches to satellite. The new type is
	 * then stored in the trip options.
	 */
	private void toggleMap() {
		if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
			imgSatelite.setImageDrawable(getResources().getDrawable(R.drawable.satelite_normal));
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else {
			imgSatelite.setImageDrawable(getResources().getDrawable(R.drawable.satelite_active));
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
		tripOptionsFragment.getTripOptions().setMapType(googleMap.getMapType());
	}
	
	/**
	 * Posts with no delay, so the first check runs on the next pass of the main loop.
	 */
	private void goToCurrentLocationWhenReady() { hGoToCurrentLocationWhenAvailable.post(rGoToCurrentLocationWhenAvailable); }
	
	private void goToCurrentLocation() {
		MainActivity mainA = (MainActivity) getActivity();
		LatLng myLocation = mainA.getLatLng();
		// Zoom 16 frames the user's location. getLatLng must return a value, because its fields
		// are read directly.
		CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.latitude, myLocation.longitude), 16);
		googleMap.animateCamera(mUpdate);
	}
	
	private void stopingTask() {
		if (adressTask != null) {
			// Cancelling with interrupt makes AsyncTask call onCancelled instead of onPostExecute,
			// which hides the progress bar.
			adressTask.cancel(true);
			adressTask = null;
		}
	}
	
	public void setPlace(Place detail) {
		selectedPlace = detail;
		// The title is kept in keyword, and later reverse lookups copy it onto their results.
		keyword = detail.getTitle();
		txtSearch.setText(selectedPlace.getAddress());
		// Suppresses the reverse lookup for the camera move on the next line, and drops one still
		// running for an earlier position.
		enableAddressFromMapMovement = false;
		stopingTask();
		// Zoom 18 is closer than the zoom 16 used for the user's own location.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedPlace.getLatLng(), 18));
		((MainActivity) getActivity()).showRightIcon(R.drawable.favori);
		MainActivity main = (MainActivity) MainActivity.main;
		main.getTripOptions().setStart(detail);
		refreshTripOptions();
	}
	
	/**
	 * Reverse-geocodes one map position off the main thread. Its result replaces the start place
	 * unless the task is cancelled first.
	 */
	public class LookForAdress extends AsyncTask<Void, Void, Place> {
		LatLng location;
		
		/**
		 * Runs on the main thread inside the camera listener, so the progress bar is shown before
		 * the background work starts.
		 */
		public LookForAdress(LatLng location) {
			this.location = location;
			setProgression(true);
		}
		
		@Override
		protected Place doInBackground(Void... params) {
			// A null result leaves the current selectedPlace and the text unchanged.
			return Services.getAdress(getActivity(), location.latitude, location.longitude);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.d("onCancelled");
			setProgression(false);
		}
		
		@Override
		protected void onPostExecute(Place result) {
			setProgression(false);
			if (result != null) {
				selectedPlace = result;
				// The title comes from the last setPlace, so it is null if setPlace never ran.
				selectedPlace.setTitle(keyword);
				selectedPlace.setReference(result.getReference());
				txtSearch.setText(selectedPlace.getAddress());
				MainActivity main = (MainActivity) MainActivity.main;
				main.getTripOptions().setStart(result);
				refreshTripOptions();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Prevents a lookup that finishes after destruction from updating this fragment.
		stopingTask();
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		// The location polling and the guide's auto-hide are queued again when the view is
		// created anew.
		hGoToCurrentLocationWhenAvailable.removeCallbacks(rGoToCurrentLocationWhenAvailable);
		handler.removeCallbacks(runnable);
		// Looks up map_start in the activity's fragment manager and removes it only when it is
		// found and resumed.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment fragment = (fm.findFragmentById(R.id.map_start));
		if (fragment != null && fragment.isResumed()) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}
		super.onDestroyView();
	}
	
	/**
	 * Auto-hide for the guide overlay, and the same steps as the close button: it marks the guide
	 * as seen.
	 */
	final Runnable runnable = new Runnable() {
		public void run() {
			PreferencesManager.saveBooleanToSharedPreferences(getActivity(), "TAXI_SP_FIRST_TIME", true);
			pinsIndicator.setVisibility(View.GONE);
		}
	};
	
	private void showGuide() {
		// The guide shows until the preference becomes true, either after 10000 ms or when the
		// close button is tapped.
		if (!PreferencesManager.readBooleanFromSharedPreferences(getActivity(), "TAXI_SP_FIRST_TIME")) {
			pinsIndicator.setVisibility(View.VISIBLE);
			handler.postDelayed(runnable, 10000);
		}
	}
	
	/**
	 * Returning true consumes the click, so the map's default marker handling does not run. A
	 * second tap on the same marker hides its info window, and tapping another marker moves the
	 * tracking to it.
	 */
	private void disableClickOnMarkers() {
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			Marker currentShown;
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				if (marker.equals(currentShown)) {
					marker.hideInfoWindow();
					currentShown = null;
				} else {
					marker.showInfoWindow();
					currentShown = marker;
				}
				return true;
			}
		});
	}
	
	private Dialog mDialog;
	
	public void showDialog(Context context, final String text) {
		// Only one dialog exists at a time, because an open one is dismissed before the new one is
		// built.
		if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
		// A translucent, untitled dialog using the dialog_logo layout. Its OK button or a back
		// press closes it.
		mDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_logo);
				((MyTextView) findViewById(R.id.txt_message)).setText(text);
				findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
			}
		};
		mDialog.setCancelable(true);
		mDialog.show();
	}
	
	@Override
	public void OnOptionsChange() {
		((MainActivity) getActivity()).setTripOptions(tripOptionsFragment.getTripOptions());
	}
	
	/**
	 * Pushes the activity's options into the child fragment. It is skipped before init has looked
	 * the child fragment up.
	 */
	public void refreshTripOptions() {
		MainActivity main = (MainActivity) MainActivity.main;
		if (tripOptionsFragment != null) tripOptionsFragment.setTripOptions(main.getTripOptions());
	}
}
