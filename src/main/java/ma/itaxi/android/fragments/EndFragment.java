/*
 * Lets the user choose a trip's destination on a map and stores it as the end of the trip options
 * held by MainActivity. There are two routes. Panning the map records its centre and starts a
 * background reverse-geocoding task, whose result becomes the selected place. A place chosen on
 * the search screen arrives through setPlace, which moves the camera without starting a lookup.
 * Either route updates the embedded trip options panel. The Next button requires a connection, a
 * selected place and, outside the budget flavor, a minimum distance from the start before it opens
 * the confirmation screen.
 */
package ma.itaxi.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import ma.itaxi.android.BuildConfig;
import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.beans.Place;
import ma.itaxi.android.utils.FragmentsManager;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyTextView;

public class EndFragment extends Fragment implements View.OnClickListener,
		TripOptionsFragment.OnTripOptionsChangeListener {
	/**
	 * Static, so if inflating again throws InflateException, as the catch in onCreateView expects
	 * when the map is already present, the layout from the earlier instance is returned.
	 */
	private static View view;
	private MainActivity main;
	private GoogleMap googleMap;
	private MyTextView txtSearch, txtStart;
	private Place selectedPlace;
	private LookForAdress adressTask;
	private double latitude, longitude;
	/**
	 * When false, the next camera change skips the address lookup; onCameraChange sets it back to
	 * true after each change, so only one change is skipped.
	 */
	private boolean enableAddressFromMapMovement;
	private ImageView imgLocation, imgSatelite;
	private Place place;
	private TripOptionsFragment tripOptionsFragment;
	/**
	 * Title of the place last passed to setPlace, copied onto places found by reverse lookup so
	 * the title survives a map pan; null until setPlace runs.
	 */
	private String keyword;
	private ProgressBar progressSearch;
	private Dialog mDialog;
	private InterstitialAd mInterstitialAd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main = (MainActivity) MainActivity.main;
		// A reused view may still be attached to its old container and must be detached before it
		// is returned, since a view can have only one parent.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		try {
			view = inflater.inflate(R.layout.fragment_end, container, false);
		} catch (InflateException e) {
			/* map is already there, just return view as it is */
			e.printStackTrace();
		}
		main = (MainActivity) MainActivity.main;
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		init(view);
		place = new Place();
		// The start address is shown only when the trip already has a start.
		if (((MainActivity) getActivity()).getTripOptions().getStart() != null) {
			txtStart.setText(((MainActivity) getActivity()).getTripOptions()
					.getStart().getAddress());
		}

		((SupportMapFragment) getChildFragmentManager().findFragmentById(
				R.id.map_end)).getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap map) {
				googleMap = map;
				googleMap.getUiSettings().setZoomControlsEnabled(true);
				googleMap.setMyLocationEnabled(true);
				googleMap
						.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
							@Override
							public void onCameraChange(CameraPosition position) {
								latitude = position.target.latitude;
								longitude = position.target.longitude;
								if (enableAddressFromMapMovement) {
									// The pending lookup is cancelled first, so an older address can't
									// replace a newer one.
									stopingTask();
									// A new task per camera change, kept in the field so the next
									// change or onDestroy can cancel it.
									adressTask = new LookForAdress(
											position.target);
									// The thread pool lets lookups run without queueing behind
									// other AsyncTasks on the default serial executor.
									adressTask
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
								// Re-enabled after every change, so a false set by setPlace
								// suppresses exactly the one camera change it causes.
								enableAddressFromMapMovement = true;
							}

						});
			}
		});

		// Uses the googleMap set synchronously by init's getMap(), because onMapReady may not have
		// run yet.
		setMyPositionAtStart();
	}

	private void init(View view) {
		// Starts true so that the first camera change after the listener is attached looks up an
		// address.
		enableAddressFromMapMovement = true;
		googleMap = ((SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.map_end)).getMap();

		txtSearch = (MyTextView) view.findViewById(R.id.txt_search);
		txtStart = (MyTextView) view.findViewById(R.id.txt_start);
		progressSearch = (ProgressBar) view.findViewById(R.id.progress_search);
		imgSatelite = (ImageView) view.findViewById(R.id.img_satelite);
		imgLocation = (ImageView) view.findViewById(R.id.img_location);
		tripOptionsFragment = (TripOptionsFragment) getChildFragmentManager()
				.findFragmentById(R.id.trip_options);
		tripOptionsFragment.setOptionsChangedListener(this);
		// In the budget flavor the options panel is hidden, and checkDistance always passes.
		if (BuildConfig.FLAVOR.equals("budget")) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().hide(tripOptionsFragment).commit();
		}
		view.findViewById(R.id.txt_search).setOnClickListener(this);
		view.findViewById(R.id.btn_next).setOnClickListener(this);
		view.findViewById(R.id.txt_when).setOnClickListener(this);

		view.findViewById(R.id.img_coupon).setOnClickListener(this);
		imgLocation.setOnClickListener(this);
		imgSatelite.setOnClickListener(this);
	}

	private void setProgression(boolean prog) {
		progressSearch.setVisibility(prog ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			((MainActivity) getActivity())
					.setTitle(getString(R.string.title_end));
			((MainActivity) getActivity()).showLeftIcon(R.drawable.retour);
			((MainActivity) getActivity()).showRightIcon(R.drawable.favori_);
		}
		// Reloads the panel from MainActivity on every resume, so changes made on other screens
		// appear; a new interstitial ad is also built and loaded each time.
		tripOptionsFragment.setTripOptions(((MainActivity) getActivity())
				.getTripOptions());
		mInterstitialAd = newInterstitialAd();
		AdRequest adRequest = new AdRequest.Builder()
				.setRequestAgent("android_studio:ad_template").build();
		mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * Only mapType is read: MAP_TYPE_NORMAL gives the normal map and icon, and any other value,
	 * for example MAP_TYPE_TERRAIN, gives the satellite map and active icon.
	 */
	public void setVariables(int passengers, String coupon, int mapType) {
		if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
			imgSatelite.setImageDrawable(getResources().getDrawable(
					R.drawable.satelite_normal));
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else {
			imgSatelite.setImageDrawable(getResources().getDrawable(
					R.drawable.satelite_active));
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_location:
			goToCurrentLocation();
			break;
		case R.id.img_satelite:
			toggleMap();
			break;
		case R.id.txt_search:
			Fragment mFragment = new SearchFragment();
			Bundle mBundle = new Bundle();
			mBundle.putString("source", "end");
			// The search screen gets the current map centre from the camera listener; both values
			// are 0.0 until the first camera change.
			mBundle.putDouble("latitude", latitude);
			mBundle.putDouble("longitude", longitude);
			mFragment.setArguments(mBundle);
			FragmentsManager.switchContentAnim(getActivity(), mFragment,
					mFragment.getClass().toString() + "FRAGMENT_END",
					R.id.container, false, true, true);
			break;

		case R.id.btn_next:
			// Without a connection or a selected place, Next does nothing and shows no message.
			if (Utils.isConnected(getActivity()) && selectedPlace != null) {
				// Stays on this screen when the destination is too close; checkDistance shows the
				// toast.
				if (!checkDistance())
					return;
				MainActivity main = (MainActivity) MainActivity.main;
				main.getTripOptions().setEnd(selectedPlace);
				main.showConfirmationFragment("end", 0);
			}
			break;
		case R.id.txt_when:
			showDialog(getActivity(), getString(R.string.msg_coming_soon));
			break;
		default:
			break;
		}
	}

	private InterstitialAd newInterstitialAd() {
		InterstitialAd interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdClosed() {
			}
		});
		return interstitialAd;
	}

	private void toggleMap() {
		if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
			imgSatelite.setImageDrawable(getResources().getDrawable(
					R.drawable.satelite_normal));
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else {
			imgSatelite.setImageDrawable(getResources().getDrawable(
					R.drawable.satelite_active));
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

		}
		// Writes the new type into the panel's trip options so the choice is kept; a satellite map
		// becomes normal, and any other type becomes satellite.
		tripOptionsFragment.getTripOptions().setMapType(googleMap.getMapType());
	}

	private void goToCurrentLocation() {
		LatLng myLocation = ((MainActivity) getActivity())
				.getLatLng();
		CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
				myLocation.latitude, myLocation.longitude), 16f);
		googleMap.animateCamera(mUpdate);
	}

	private boolean checkDistance() {

		boolean good = false;
		if (BuildConfig.FLAVOR.equals("budget"))
			good = true;
		else {
			// Reads both start and end from MainActivity's trip options, so both must be set. The
			// distance must be strictly greater than 200; exactly 200 counts as too close.
			if ((((MainActivity)getActivity()).getTripOptions().getEnd().getLocation()).distanceTo(((MainActivity)getActivity()).getTripOptions().getStart().getLocation()) > 200)
				good = true;
			else
				good = false;
			if (!good)
				Utils.showToast(getActivity(),
						getString(R.string.frag_end_distance));
		}
		return good;
	}

	private void setMyPositionAtStart() {
		 // Does nothing while the fragment is detached.
		 if(getActivity()!=null){
		LatLng myLocation = ((MainActivity) getActivity()).getLatLng();
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(myLocation.latitude, myLocation.longitude), 18f));
		 }
	}

	/**
	 * Cancels any running lookup so no result reaches this fragment after it is destroyed or a
	 * newer lookup starts.
	 */
	private void stopingTask() {
		if (adressTask != null) {
			adressTask.cancel(true);
			adressTask = null;
		}
	}

	public void setPlace(Place detail) {
		selectedPlace = detail;
		// Kept so that later reverse lookups can reuse this title.
		keyword = selectedPlace.getTitle();
		txtSearch.setText(selectedPlace.getAddress());
		// No lookup runs for the camera move below, and one still running for an earlier
		// position is dropped.
		enableAddressFromMapMovement = false;
		stopingTask();
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				selectedPlace.getLatLng(), 18f));
		((MainActivity)getActivity()).showRightIcon(R.drawable.favori_);
		MainActivity main =(MainActivity) MainActivity.main;
		// Stores detail itself, so the trip options and selectedPlace refer to the same object.
		main.getTripOptions().setEnd(detail);
		refreshTripOptions();
	}

	/* class trouve adress from latlng */
	private class LookForAdress extends AsyncTask<Void, Void, Place> {
		public LookForAdress(LatLng location2) {
			location = location2;
			// The constructor runs on the UI thread and shows the spinner; onCancelled or
			// onPostExecute hides it.
			setProgression(true);
		}

		LatLng location;

		@Override
		protected Place doInBackground(Void... params) {
			// Runs off the main thread; a null result leaves the previous selection unchanged.
			return Services.getAdress(getActivity(),
					location.latitude, location.longitude);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			setProgression(false);
		}

		@Override
		protected void onPostExecute(Place result) {
			setProgression(false);
			if (result != null) {
				selectedPlace = result;
				// Overwrites the geocoded title with keyword, which is null if setPlace has never
				// run.
				selectedPlace.setTitle(keyword);
				selectedPlace.setReference(result.getReference());
				txtSearch.setText(selectedPlace.getAddress());
				MainActivity main =(MainActivity) MainActivity.main;
				// result is the same object as selectedPlace, so the trip options get the new
				// title too.
				main.getTripOptions().setEnd(result);
				refreshTripOptions();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopingTask();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (isAdded()) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment fragment = fm.findFragmentById(R.id.map_end);
			if (fragment != null && fragment.isResumed()) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment);
				ft.commit();

			}
		}
	}

	public void showDialog(Context context, final String text) {
		// Only one dialog is shown at a time; an open one is dismissed before the next is built.
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		// The layout is set in onCreate, which runs on the first show(); the OK button closes the
		// dialog through the mDialog field.
		mDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_logo);
				((MyTextView) findViewById(R.id.txt_message)).setText(text);
				findViewById(R.id.btn_ok).setOnClickListener(
						new View.OnClickListener() {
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

	public void refreshTripOptions() {
		MainActivity main = (MainActivity) MainActivity.main;
		// The panel is null until init has run, so calls made before then do nothing.
		if (tripOptionsFragment != null) {
			tripOptionsFragment.setTripOptions(main.getTripOptions());
		}
	}

	/**
	 * Called by the panel when the user changes an option. It pushes the panel's options into
	 * MainActivity, the opposite direction to refreshTripOptions.
	 */
	@Override
	public void OnOptionsChange() {
		((MainActivity) getActivity()).setTripOptions((tripOptionsFragment
				.getTripOptions()));
	}

}
