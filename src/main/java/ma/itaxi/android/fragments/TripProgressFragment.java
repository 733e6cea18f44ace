/*
 * Shows a taxi trip in progress: driver details, a map with driver and pickup markers and the
 * route between them, and buttons to change the pickup, cancel or finish the trip, toggle
 * auto-zoom and call the driver. onCreateView reads the driver and reservation from the arguments,
 * and onViewCreated binds views and fills the driver card. The map callback draws the first route
 * and starts a self-rescheduling runnable on the shared handler. Every 2 s that runnable launches
 * a GetDriverPositionTask, whose result animates the driver marker; each animation's end redraws
 * the map. The modify, isApproaching, autoZoom and isCanceled flags coordinate the loop, the
 * animations and pickup modification, and the button labels double as the state read by onClick.
 */
package ma.itaxi.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.SearchingForTaxiActivity;
import ma.itaxi.android.beans.Driver;
import ma.itaxi.android.beans.Reservation;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.map.Navigator;
import ma.itaxi.android.utils.ImagesManager;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyTextView;

import org.json.JSONObject;

public class TripProgressFragment extends Fragment implements View.OnClickListener {

	private MyTextView txtDistance, txtDuration, txtName, txtCar, txtImm, txtModify, txtCancel;
	private ImageView imgProfil, imgZoom;
	private GoogleMap googleMap;
	private Driver driver;
	/**
	 * driverPosition stays null until the first successful poll; previousDriverPosition holds the
	 * poll before it, so movement can be detected.
	 */
	private LatLng driverPosition, previousDriverPosition;
	private Reservation reservation;
	private Navigator navigator;
	private View mView;
	/**
	 * autoZoom makes the camera refit both markers after each move; isApproaching comes from the
	 * server, and once false the loop calls localRoad instead of polling.
	 */
	private boolean autoZoom, isApproaching;
	private Dialog mDialog;
	/**
	 * Holds only the most recently started poll task.
	 */
	private GetDriverPositionTask getDriverPositionTask;
	/**
	 * Both marker fields are replaced each time showNavigationPath redraws the map, because
	 * googleMap.clear() removes the old markers.
	 */
	Marker markerDriver;
	Marker markerTraveler;

	// Handler that fire a Thread every 2 seconds, and runs the driver marker's animation
	final Handler handler = new Handler();
	// The driver marker's running animation, replaced by the next one
	private Runnable animation;
	// Boolean to know when activity is canceled
	private boolean isCanceled = false;
	// Boolean to know when user is modifying his point of departure
	private boolean modify = false;
	// New pickup chosen by the user
	private double newLatitude;
	/**
	 * Both stay 0 until the camera first moves in modification mode, and valideNewPickup rejects a
	 * 0 in either. endModifying does not reset them.
	 */
	private double newLongitude;
	// Position pin, shown only when user is modifying pickup
	private ImageView imgPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments must carry "driver" and "reservation"; the map callback and
		// showNavigationPath use both without null checks.
		driver = (Driver) getArguments().get("driver");
		reservation = (Reservation) getArguments().get("reservation");
		// Both flags start true, so the first tick polls and the first reported move refits the
		// camera.
		autoZoom = true;
		isApproaching = true;
		return inflater.inflate(R.layout.fragment_trip_progress, container, false);
	}

	/**
	 * Initialize variables
	 * 
	 * @param view
	 */
	private void init(View view) {
		mView = view;
		txtDistance = ((MyTextView) view.findViewById(R.id.txt_distance));
		txtDuration = ((MyTextView) view.findViewById(R.id.txt_time));
		imgProfil = ((ImageView) view.findViewById(R.id.img_profil));
		imgZoom = ((ImageView) view.findViewById(R.id.img_zoom));
		txtName = ((MyTextView) view.findViewById(R.id.txt_name));
		txtCar = ((MyTextView) view.findViewById(R.id.txt_car));
		txtImm = ((MyTextView) view.findViewById(R.id.txt_imm));
		txtModify = ((MyTextView) view.findViewById(R.id.txt_modify));
		txtCancel = ((MyTextView) view.findViewById(R.id.txt_cancel));
		imgPosition = ((ImageView) view.findViewById(R.id.img_position));

		// Sets the active icon; driverPosition is still null here, so no camera move is attempted
		// before the map exists.
		activateAutoZoom(true);

		txtModify.setOnClickListener(this);
		txtCancel.setOnClickListener(this);
		imgZoom.setOnClickListener(this);
		view.findViewById(R.id.img_call).setOnClickListener(this);

		((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_road)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				googleMap = map;
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.getUiSettings().setMyLocationButtonEnabled(true);
				// The first driver marker uses the position passed in the arguments, before any
				// poll has run.
				markerDriver = addMarker(driver.getLatitude(), driver.getLongitude(), driver.getFirstName(), R.drawable.pin_taxi_disponible);
				markerTraveler = addMarker(reservation.getStartLatitude(), reservation.getStartLongitude(), reservation.getStartAdress(), R.drawable.pin_position);
				bounds(markerDriver, markerTraveler);
				// Only this first Navigator is kept; routes drawn later by showNavigationPath use
				// new, unstored instances.
				navigator = new Navigator(googleMap, markerDriver.getPosition(), markerTraveler.getPosition());
				navigator.findDirections(false);
				// First tick 3 s after the map is ready; the runnable then reschedules itself
				// every 2 s.
				handler.postDelayed(runnable, 3000);
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// init must run first, because setup writes into the views that init looks up.
		init(view);
		setup();
	}

	/**
	 * Start modify trip pickup
	 */
	private void startModifying() {
		// While modify is true, the loop skips polling and animation ends skip the redraw.
		modify = true;
		// The labels now mean "cancel modification" and "confirm", and onClick picks its action by
		// comparing these texts.
		txtModify.setText(getString(R.string.frag_road_cancel));
		txtCancel.setText(getString(R.string.frag_road_ok));
		imgPosition.setVisibility(View.VISIBLE);
		goToLocation(reservation.getStartLatitude(), reservation.getStartLongitude());
		// This removes the markers and route while the user picks a new pickup; endModifying puts
		// them back. Polling is skipped during modification.
		googleMap.clear();
		zoomAt(reservation.getStartLatitude(), reservation.getStartLongitude());

		// Add point of depture
		googleMap.addCircle(new CircleOptions().center(new LatLng(reservation.getStartLatitude(), reservation.getStartLongitude())).radius(200).strokeColor(Color.RED));

		// The camera centre, not a tapped point, becomes the candidate pickup and is updated on
		// every camera move.
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				Log.e("lat : " + cameraPosition.target.latitude + " / lng : " + cameraPosition.target.longitude);
				newLatitude = cameraPosition.target.latitude;
				newLongitude = cameraPosition.target.longitude;
			}
		});
	}

	/**
	 * End modify trip pickup
	 */
	private void endModifying() {
		modify = false;
		txtModify.setText(getString(R.string.frag_road_modify));
		txtCancel.setText(getString(R.string.frag_road_cancel));
		imgPosition.setVisibility(View.GONE);
		goToLocation(reservation.getStartLatitude(), reservation.getStartLongitude());
		// Without removing the listener, later camera moves would keep overwriting the chosen
		// pickup.
		googleMap.setOnCameraChangeListener(null);
		// Puts back the markers and route that startModifying cleared, in place of the circle.
		showNavigationPath();
	}

	/**
	 * check if new pick up is valide
	 * 
	 * @return
	 */
	private boolean valideNewPickup() {
		boolean newPickUpIsValide = false;
		// Zero in either coordinate counts as nothing chosen yet. Otherwise Location.distanceTo
		// gives metres: a centre 150 m from the pickup passes, one 250 m away fails.
		if (newLatitude != 0 && newLongitude != 0) {

			Location nLocation = new Location("new");
			nLocation.setLatitude(newLatitude);
			nLocation.setLongitude(newLongitude);

			Location resaLocation = new Location("old");
			resaLocation.setLatitude(reservation.getStartLatitude());
			resaLocation.setLongitude(reservation.getStartLongitude());

			double distance = resaLocation.distanceTo(nLocation);
			if (distance <= 200)
				newPickUpIsValide = true;
		}
		return newPickUpIsValide;
	}

	/**
	 * Initialize page
	 */
	private void setup() {
		if (driver != null) {
			// Set name, car and immatriculation
			txtName.setText(driver.getFirstName() + " " + driver.getName());
			txtCar.setText(driver.getCarModel());
			txtImm.setText(driver.getCarPlate());
			// set driver image
			if (driver.getPicture() != null && !driver.getPicture().equals("null") && driver.getPicture().length() > 0)
				ImagesManager.setImage(getActivity(), imgProfil, driver.getPicture());
		}
	}

	/**
	 * Set map bounds
	 */
	private void bounds(Marker firstMarker, Marker secondMarker) {
		// Only the first marker is checked: a driver at 0,0 counts as an unknown position, so the
		// camera just zooms on the second marker.
		if (firstMarker.getPosition().latitude != 0.0 && firstMarker.getPosition().longitude != 0.0) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(firstMarker.getPosition());
			builder.include(secondMarker.getPosition());
			LatLngBounds bounds = builder.build();
			float density = getResources().getDisplayMetrics().density;
			int size;
			// The bounds are fitted into a square of 320 px when density is 1.5 or less (for
			// example 1.0) and of 750 px otherwise (for example 2.0), with 5 px padding.
			if (density <= 1.5)
				size = 320;
			else
				size = 750;
			final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, size, size, 5);
			googleMap.animateCamera(cameraUpdate);
		} else {
			zoomAt(secondMarker.getPosition().latitude, secondMarker.getPosition().longitude);
		}
	}

	/**
	 * Zoom to specified location
	 */
	private void goToLocation(double latitude, double longitude) {
		// Zoom 12 gives a wide view, while zoomAt uses 18 for a street-level view.
		CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12);
		googleMap.animateCamera(mUpdate);
	}

	/**
	 * Zoom to specified location
	 */
	private void zoomAt(double latitude, double longitude) {
		CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 18);
		googleMap.animateCamera(mUpdate);
	}

	/**
	 * Activate/Deactivate auto-zoom
	 * 
	 * @param activate
	 */
	private void activateAutoZoom(boolean activate) {
		// Turning auto-zoom on refits the camera at once, but only after a poll has supplied a
		// driver position.
		autoZoom = activate;
		if (autoZoom) {
			imgZoom.setImageResource(R.drawable.localisation_active);
			if (driverPosition != null) {
				bounds(markerDriver, markerTraveler);
			}
		} else {
			imgZoom.setImageResource(R.drawable.localisation_normal);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txt_modify:
			// The button's current label decides the action, so the text set by startModifying,
			// endModifying and localRoad forms the state machine.
			if (txtModify.getText().equals(getString(R.string.frag_road_cancel))) {
				endModifying();
			} else if (txtModify.getText().equals(getString(R.string.frag_road_modify))) {
				startModifying();
			}
			break;
		case R.id.txt_cancel:
			// txtCancel cycles through three labels: cancel by default, OK while modifying, and
			// finish once localRoad has run.
			if (txtCancel.getText().equals(getString(R.string.frag_road_finish))) {
				showFinishingDialog();
			} else if (txtCancel.getText().equals(getString(R.string.frag_road_ok))) {
				// Validate new pick up and save it on server
				if (valideNewPickup()) {
					Log.e("Valide new pick up");
					// Run on the thread pool, the same executor as the poll tasks, rather than the
					// default serial one.
					new ChangeTripTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					// An out-of-range or unset pickup is only logged, and the screen stays in
					// modification mode.
					Log.e("Non valide new pick up");
				}
			} else if (txtCancel.getText().equals(getString(R.string.frag_road_cancel))) {
				showCancelingDialog();
			}
			break;
		case R.id.img_zoom:
			activateAutoZoom(autoZoom ? false : true);
			break;
		case R.id.img_call:
			// A call is placed only when the driver has a non-empty phone number.
			if (driver != null && driver.getPhone() != null && driver.getPhone().length() > 0)
				Utils.call(getActivity(), driver.getPhone());
			break;
		}
	}

	/**
	 * add marker on map
	 * 
	 * @param latitude
	 * @param longitude
	 * @param title
	 * @param drawable
	 */
	private Marker addMarker(double latitude, double longitude, String title, int drawable) {
		return googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromResource(drawable)).title(title));
	}

	private void showNavigationPath() {
		// Clearing also removes the modification circle. The markers are rebuilt from the driver's
		// last polled coordinates and the reservation's current start, which ChangeTripTask
		// updates.
		googleMap.clear();
		// Add marker
		// The driver's last polled position: an older animation may end after markerDriver was redrawn.
		markerDriver = addMarker(driver.getLatitude(), driver.getLongitude(), driver.getFirstName(), R.drawable.pin_taxi_disponible);
		markerTraveler = addMarker(reservation.getStartLatitude(), reservation.getStartLongitude(), reservation.getStartAdress(), R.drawable.pin_position);
		// Find Direction
		new Navigator(googleMap, markerDriver.getPosition(), markerTraveler.getPosition()).findDirections(false);
	}

	/**
	 * Called on every tick once the server reports the driver is no longer approaching, so these
	 * steps repeat every 2 s. getString throws IllegalStateException when the fragment is
	 * detached; that case is logged.
	 */
	private void localRoad() {
		Log.e("localRoad");
		try {
			txtCancel.setText(getString(R.string.frag_road_finish));
		} catch (IllegalStateException e) {
			Log.e("illegalState : " + e);
		}
		// The pickup can no longer be changed once the driver stops approaching.
		txtModify.setVisibility(View.INVISIBLE);
		((SearchingForTaxiActivity) getActivity()).getLatLng();
		if (autoZoom)
			bounds(markerDriver, markerTraveler);
	}

	/**
	 * Show dialog to cancel trip
	 */
	private void showCancelingDialog() {
		// Only one dialog is kept in mDialog; an open one is dismissed before the field is
		// replaced.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_ask);
				((MyTextView) findViewById(R.id.txt_message)).setText(getString(R.string.frag_pend_msg_canceling));
				findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						// Unlike ChangeTripTask, this runs on AsyncTask's default serial executor.
						new CancelTripTask().execute();
					}
				});
				findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
			};
		};
		// Back dismisses the dialog without any action.
		mDialog.setCancelable(true);
		mDialog.show();
	}

	/**
	 * Show dialog to finish trip
	 */
	private void showFinishingDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_ask);
				((MyTextView) findViewById(R.id.txt_message)).setText(getString(R.string.frag_pend_msg_finishing));
				findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						// Finishing needs no server call; it goes straight to the same exit path
						// as a successful cancellation.
						startApp();
					}
				});
				findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
			};
		};
		mDialog.setCancelable(true);
		mDialog.show();
	}

	private void startApp() {
		// Setting isCanceled stops the polling loop at its next tick.
		isCanceled = true;
		// Popping this fragment detaches it, so the activity is taken first.
		SearchingForTaxiActivity activity = (SearchingForTaxiActivity) getActivity();
		activity.onBackPressed();
		Reservation.clearStoredReservation(activity);
		activity.startApp();
	}

	/**
	 * Stop position updates and clear stored reservation
	 */
	public void closeOnRoad() {
		// Does not change the UI or the handler; polling ends at the next tick, when the runnable
		// sees isCanceled.
		isCanceled = true;
		Reservation.clearStoredReservation(getActivity());
	}

	public void closeFragments() {
		// Removes this fragment, then pops the whole back stack, including the bottom entry.
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Service that get driver position
	 * 
	 */
	private class GetDriverPositionTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// getActivity is checked because this runs off the main thread and the fragment may
			// already be detached. getLatLng must then return a location.
			if (getActivity() != null) {
				User mUser = User.getStoredUser(getActivity());
				LatLng myLocation = ((SearchingForTaxiActivity) getActivity()).getLatLng();
				if (mUser != null) {
					return Services.followDriver(getActivity(), mUser, reservation, myLocation.latitude, myLocation.longitude);
				}
			}
			// A null result, with no activity or no stored user, is ignored by onPostExecute.
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.e("onCancelled");
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// A response that arrives after the fragment is removed is dropped.
			if (isAdded() && json != null) {
				try {
					// A poll started before modification began may finish during it; its
					// approaching flag is then ignored, so it cannot switch the trip state
					// mid-edit.
					if (!modify)
						isApproaching = json.optBoolean("approaching");
					if (isApproaching) {

						double latitude = json.getDouble("lat");
						double longitude = json.getDouble("lng");

						int duration = json.getInt("duration");
						// The server values are in metres and seconds: 2340 m shows as "2.3 km",
						// and 125 s shows as "2 min" because of integer division.
						float distance = json.getInt("distance");

						previousDriverPosition = driverPosition;
						driverPosition = new LatLng(latitude, longitude);
						driver.setLatitude(latitude);
						driver.setLongitude(longitude);

						// Check if driver has moved
						if (previousDriverPosition == null || previousDriverPosition.latitude != driver.getLatitude() || previousDriverPosition.longitude != driver.getLongitude()) {
							// Set distance and duration
							txtDistance.setText(String.format("%.1f", distance / 1000.0f) + " km");
							txtDuration.setText(duration / 60 + " min");
							animateMarker(markerDriver, markerTraveler, driverPosition, false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Service that save the new trip pickup
	 * 
	 */
	private class ChangeTripTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute even when the fragment is gone.
		 */
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getActivity(), getString(R.string.frag_road_change_trip));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			User mUser = User.getStoredUser(getActivity());
			if (mUser != null) {
				// The coordinates are read when the task runs, so they are the latest camera
				// centre.
				return Services.changeTripPickup(getActivity(), mUser, reservation, newLatitude, newLongitude);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			if (isAdded()) {
				// The local reservation changes only after the server accepts the new pickup;
				// endModifying then redraws the route to it.
				if (result) {
					reservation.setStartLatitude(newLatitude);
					reservation.setStartLongitude(newLongitude);
					endModifying();
					Utils.showToast(getActivity(), getString(R.string.frag_road_change_trip_succes));
				} else {
					Utils.showToast(getActivity(), getString(R.string.msg_error_global));
				}
			}
		}
	}

	/**
	 * Service that cancel trip
	 * 
	 */
	private class CancelTripTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getActivity(), getString(R.string.frag_pend_cancel_trip));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			User mUser = User.getStoredUser(getActivity());
			if (mUser != null) {
				return Services.cancelTrip(getActivity(), mUser, reservation);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the trip is closed the same way as a confirmed finish, unless this screen
			// has already gone.
			progress.dismiss();
			if (isAdded()) {
				if (result) {
					startApp();
				} else {
					Utils.showToast(getActivity(), getString(R.string.msg_error_global));
				}
			}
		}
	}

	/**
	 * Remove map fragment and stop position updates on destroy view
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the polling loop and the marker animation. A removed fragment is no longer added
		// here, so this comes first.
		handler.removeCallbacksAndMessages(null);
		if (isAdded()) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment fragment = (fm.findFragmentById(R.id.map_road));
			// The map fragment is removed only while it is resumed.
			if (fragment != null && fragment.isResumed()) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment);
				ft.commit();
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Animate driver position to the new one
	 * 
	 * @param marker
	 * @param markerTraveler
	 * @param toPosition
	 * @param hideMarker
	 */
	public void animateMarker(final Marker marker, final Marker markerTraveler, final LatLng toPosition, final boolean hideMarker) {
		// A move still running is dropped: the new one starts from where the marker is now.
		handler.removeCallbacks(animation);
		final long start = SystemClock.uptimeMillis();
		// Converting the marker position to a screen point and back snaps the start to a screen
		// pixel.
		Projection proj = googleMap.getProjection();
		Point startPoint = proj.toScreenLocation(marker.getPosition());
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		// A move lasts 5 s, longer than the 2 s poll interval, so a newer reported position often
		// replaces a move that is still running.
		final long duration = 5000;

		final Interpolator interpolator = new LinearInterpolator();

		animation = new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				// With a linear interpolator, t is elapsed time over 5000 ms: at 2500 ms, t is 0.5
				// and the marker sits midway between the start and toPosition.
				float t = interpolator.getInterpolation((float) elapsed / duration);
				double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
				double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));

				if (t < 1.0) {
					// Post again 16ms later.
					handler.postDelayed(this, 16);
				} else {
					// hideMarker is false for every poll, so the marker ends visible.
					if (hideMarker) {
						marker.setVisible(false);
					} else {
						marker.setVisible(true);
					}
					// Redraws both markers and the route from the driver's new position, unless the
					// pickup is being modified: endModifying redraws them then.
					if (!modify) {
						if (autoZoom) {
							// The camera refit and the redraw both use the position the driver
							// marker has just reached.
							bounds(markerDriver, markerTraveler);
						}
						showNavigationPath();
					}
				}
			}
		};
		handler.post(animation);
	}

	// Handler that fire a Thread every 2 seconds
	final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Once isCanceled is set, the runnable neither acts nor reposts, so the loop ends.
			if (!isCanceled) {
				// call this service each 2 seconds to get driver position
				// before road
				if (!modify) {
					// Each tick while approaching starts a new poll task, even if the previous one
					// has not returned yet.
					if (isApproaching) {
						getDriverPositionTask = new GetDriverPositionTask();
						getDriverPositionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						localRoad();
					}
				}
				
				// A true value turns auto-zoom off and is reset here, so each touch is handled by
				// a single tick.
				if (MainActivity.mMapIsTouched) {
					activateAutoZoom(false);
					MainActivity.mMapIsTouched = false;
				}
				// The loop keeps rescheduling during modification, so polling resumes on its own
				// after endModifying. Only isCanceled, or onDestroyView, stops it.
				handler.postDelayed(this, 2000);
			}
		}
	};
}
