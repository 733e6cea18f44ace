/*
 * Tracks a booked taxi on a map: it shows the assigned driver and the reserved pickup, then, after
 * pickup, the route to the drop-off. onCreateView reads the driver and reservation from the
 * arguments, and onViewCreated binds the views, draws the first markers and route, and starts a
 * runnable 10 s later that reposts itself every 5 s. Each tick either runs RoadTask, which asks
 * the server where the driver is, or calls localRoad once a server reply has set pickedUp. Ticks
 * skip drawing while the pickup is being edited. Button labels double as state: onClick compares
 * their current text with string resources to choose between modify, confirm, cancel and finish.
 * Cancelling or finishing goes through startApp, which stops the loop and hands control back to
 * the activity.
 */
package ma.itaxi.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ma.itaxi.android.SearchingForTaxiActivity;
import ma.itaxi.android.R;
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

public class RoadFragment extends Fragment implements View.OnClickListener {

	/**
	 * Read from the fragment arguments; setup and the call button check it for null before using
	 * it.
	 */
	private Driver driver;
	private GoogleMap googleMap;
	private Reservation reservation;
	// Views
	private MyTextView txtDistance, txtDuration;
	private ImageView imgProfil;
	private MyTextView txtName, txtCar, txtImm;
	private MyTextView txtModify, txtCancel;
	private ImageView imgPosition;
	// Variables
	private boolean isCanceled = false, pickedUp = false;
	/**
	 * One dialog shared by the cancel and finish prompts; each show method dismisses a
	 * still-visible one before replacing it.
	 */
	private Dialog mDialog;
	// Pickup modification mode
	private boolean modify = false;
	/**
	 * Map centre recorded by the camera listener during modification; both start at 0, which
	 * valideNewPickup treats as "no position picked yet".
	 */
	private double newLatitude, newLongitude;
	// Call runnable
	final Handler handler = new Handler();
	/**
	 * Polling loop on the main thread; it keeps rescheduling itself until isCanceled is set or
	 * onDestroyView removes it.
	 */
	final Runnable runnable = new Runnable() {
		@SuppressWarnings("static-access")
		@Override
		public void run() {
			// startApp sets isCanceled, so the next tick skips the repost below and the loop ends.
			if (!isCanceled) {
				// While the pickup is being edited, nothing is redrawn, so the circle and fixed
				// pin stay put, but the loop keeps rescheduling.
				if (!modify) {
					if (!pickedUp) {
						roadTask = new RoadTask();
						roadTask.execute();	
					} else {
						localRoad();
					}
				}
				// The first run comes 10000 ms after onViewCreated; later runs come 5000 ms apart.
				handler.postDelayed(this, 5000);
			}
		}
	};
	// Call AsyncTasks
	private RoadTask roadTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The rest of the class reads reservation without a null check, so the "reservation"
		// argument must be present.
		driver = (Driver) getArguments().get("driver");
		reservation = (Reservation) getArguments().get("reservation");
		return inflater.inflate(R.layout.fragment_road, container, false);
	}

	// ==========================================================
	// Init
	// ==========================================================
	
	private void init(View view) {
		// Init map: the map fragment in this fragment's layout belongs to the child manager
		googleMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_road)).getMap();
		// Init views
		txtDistance = (MyTextView) view.findViewById(R.id.txt_distance);
		txtDuration = (MyTextView) view.findViewById(R.id.txt_time);
		imgProfil = (ImageView) view.findViewById(R.id.img_profil);
		txtName = (MyTextView) view.findViewById(R.id.txt_name);
		txtCar = (MyTextView) view.findViewById(R.id.txt_car);
		txtImm = (MyTextView) view.findViewById(R.id.txt_imm);
		txtModify = (MyTextView) view.findViewById(R.id.txt_modify);
		txtCancel = (MyTextView) view.findViewById(R.id.txt_cancel);
		imgPosition = (ImageView) view.findViewById(R.id.img_position);
		
		// Init events
		txtModify.setOnClickListener(this);
		txtCancel.setOnClickListener(this);
		// The call button needs no field because only its click is handled.
		view.findViewById(R.id.img_call).setOnClickListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// init has to come first: setup writes into the views and draws on googleMap, which init
		// assigns.
		init(view);
		setup();
		// Call runnable
		handler.postDelayed(runnable, 10000);
	}
	
	/**
	 * Enters pickup-edit mode. The labels swap to "cancel"/"ok" so onClick routes the next taps to
	 * endModifying or the confirm path, and the fixed centre pin is shown. The map is cleared and
	 * a red 200 m circle is drawn around the current pickup, the same radius valideNewPickup
	 * enforces. Every camera move stores the new map centre as the candidate pickup.
	 */
	private void startModifying() {
		modify = true;
		txtModify.setText(getString(R.string.frag_road_cancel));
		txtCancel.setText(getString(R.string.frag_road_ok));
		// Fake position
		imgPosition.setVisibility(View.VISIBLE);
		goToLocation(reservation.getStartLatitude(), reservation.getStartLongitude());
		// Clearing removes the driver markers and route so only the circle stays visible while
		// editing.
		googleMap.clear();
		zoomAt(reservation.getStartLatitude(), reservation.getStartLongitude());
		googleMap.addCircle(new CircleOptions()
	        .center(new LatLng(reservation.getStartLatitude(), reservation.getStartLongitude()))
	        .radius(200)
	        .strokeColor(Color.RED));
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition position) {
				Log.e("lat : " + position.target.latitude + " / lng : " + position.target.longitude);
				newLatitude = position.target.latitude;
				newLongitude = position.target.longitude;
			}
		});
	}
	
	/**
	 * Leaves edit mode and restores the normal labels. It recentres at zoom 12 on the
	 * reservation's pickup, which ChangeTripTask has already updated on success. No markers are
	 * redrawn here; the next RoadTask tick does that.
	 */
	private void endModifying() {
		modify = false;
		txtModify.setText(getString(R.string.frag_road_modify));
		txtCancel.setText(getString(R.string.frag_road_cancel));
		// Fake position
		imgPosition.setVisibility(View.GONE);
		goToLocation(reservation.getStartLatitude(), reservation.getStartLongitude());
		// Without this, later camera moves would keep overwriting newLatitude/newLongitude.
		googleMap.setOnCameraChangeListener(null);
	}
	
	/**
	 * Accepts the candidate only if both coordinates are non-zero and it lies within 200 m of the
	 * current pickup, measured by Location.distanceTo in metres. For example, a centre 150 m away
	 * returns true and one 250 m away returns false.
	 */
	private boolean valideNewPickup() {
		if (newLatitude != 0 && newLongitude != 0) {
			Location nLocation = new Location("new");
			nLocation.setLatitude(newLatitude);
			nLocation.setLongitude(newLongitude);
			Location resaLocation = new Location("old");
			resaLocation.setLatitude(reservation.getStartLatitude());
			resaLocation.setLongitude(reservation.getStartLongitude());
			if (resaLocation.distanceTo(nLocation) <= 200.0) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("static-access")
	private void setup() {
		// Without a driver, the names, photo, markers and first route are all skipped, and the map
		// stays empty until a RoadTask reply draws it.
		if (driver != null) {
			// Name and car
			txtName.setText(driver.getFirstName() + " " + driver.getName());
			txtCar.setText(driver.getCarModel());
			txtImm.setText(driver.getCarPlate());
			
			// Photo
			if (driver.getPicture() != null && !driver.getPicture().equals("null") && driver.getPicture().length() > 0) {
				ImagesManager.setImage(getActivity(), imgProfil, driver.getPicture());
			}
			
			Marker m1 = addMarker(driver.getLatitude(), driver.getLongitude(), driver.getFirstName(), R.drawable.pin_taxi_disponible);
			// The pickup uses pin_position_b here, while RoadTask redraws it with pin_position.
			Marker m2 = addMarker(reservation.getStartLatitude(), reservation.getStartLongitude(), reservation.getStartAdress(), R.drawable.pin_position_b);
			bounds(m1, m2);
			
			// Pickup first, driver position second; findDirections fills the distance and duration
			// text views.
			new Navigator(googleMap, reservation.getStartLatLng(), driver.getLatLng()).findDirections(false, txtDistance, txtDuration, false);
		}
	}
	
	// ==========================================================
	// Map operations
	// ==========================================================
	
	private void bounds(Marker m1, Marker m2) {
		// Fits the camera to a box holding both markers, sized 200 by 200 px with zero padding;
		// the same update is applied instantly and then animated.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(m1.getPosition());
		builder.include(m2.getPosition());
		final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 200, 200, 0);
		googleMap.moveCamera(cameraUpdate);
		googleMap.animateCamera(cameraUpdate);
	}

	/**
	 * Zoom 12 shows the area around a point, while zoomAt uses 18 for street-level placement.
	 */
	private void goToLocation(double latitude, double longitude) {
		CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12);
		googleMap.animateCamera(mUpdate);
	}

	private void zoomAt(double latitude, double longitude) {
		CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 18);
		googleMap.animateCamera(mUpdate);
	}

	// ==========================================================
	// Events
	// ==========================================================

	@Override
	public void onClick(View v) {
		// Dispatch depends on label text, not on a mode flag. txt_modify reads "modify" normally
		// and "cancel" while editing; txt_cancel reads "cancel" normally, "ok" while editing and
		// "finish" after pickup.
		switch (v.getId()) {
		case R.id.txt_modify:
			if (txtModify.getText().equals(getString(R.string.frag_road_cancel))) {
				endModifying();
			} else if (txtModify.getText().equals(getString(R.string.frag_road_modify))) {
				startModifying();
			}
			break;
		case R.id.txt_cancel:
			if (txtCancel.getText().equals(getString(R.string.frag_road_finish))) {
				showFinishingDialog();
			} else if (txtCancel.getText().equals(getString(R.string.frag_road_ok))) {
				// An invalid candidate is only logged, so the user stays in edit mode and can move
				// the map again.
				if (valideNewPickup()) {
					Log.e("Valide new pick up");
					new ChangeTripTask().execute();
				} else {
					Log.e("Non valide new pick up");
				}
			} else if (txtCancel.getText().equals(getString(R.string.frag_road_cancel))) {
				showCancelingDialog();
			}
			break;
		case R.id.img_call:
			// The dial is attempted only when the driver has a non-empty phone number.
			if (driver != null && driver.getPhone() != null && driver.getPhone().length() > 0) {
				Utils.call(getActivity(), driver.getPhone());
			}
			break;
		default:
			break;
		}
	}

	// ==========================================================
	// Add Marker
	// ==========================================================

	private Marker addMarker(double latitude, double longitude, String title, int drawable) {
		// Places a marker with a drawable icon and a title; the returned Marker is used by bounds
		// to frame the camera.
		return googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromResource(drawable)).title(title));
	}

	// ==========================================================
	// CALL SERVICES
	// ==========================================================
	
	private class CancelTripTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, whatever the result.
		 */
		ProgressDialog progress;
		
		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getActivity(), getString(R.string.frag_pend_cancel_trip));
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Get user
			User mUser = User.getStoredUser(getActivity());
			// With no stored user, no request is made and the task reports failure.
			return mUser != null ? Services.cancelTrip(getActivity(), mUser, reservation) : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			// By the time the request ends, the fragment may be detached; startApp and the toast
			// both need the activity.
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
	 * Sends the candidate pickup to the server; doInBackground reads newLatitude/newLongitude when
	 * it runs, not when the task is created.
	 */
	private class ChangeTripTask extends AsyncTask<Void, Void, Boolean> {
		
		ProgressDialog progress;
		
		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getActivity(), getString(R.string.frag_road_change_trip));
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Get user
			User mUser = User.getStoredUser(getActivity());
			return mUser != null ? Services.changeTripPickup(getActivity(), mUser, reservation, newLatitude, newLongitude) : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			// The local reservation takes the new pickup before endModifying, so the recentring
			// and later redraws use the new point.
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
	
	/**
	 * Fetches the driver's state from the server, passing this device's location. The host
	 * activity must be a SearchingForTaxiActivity.
	 */
	private class RoadTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Get user
			User mUser = User.getStoredUser(getActivity());
			LatLng myLocation = ((SearchingForTaxiActivity) getActivity()).getLatLng();
			// Returns null when there is no stored user, and onPostExecute then ignores the tick.
			return mUser != null ? Services.followDriver(getActivity(), mUser, reservation, myLocation.latitude, myLocation.longitude) : null;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.e("onCancelled");
		}
		@Override
		protected void onPostExecute(final JSONObject json) {
			try {
				// Dropping replies that arrive after editing has started keeps the circle from
				// being cleared under the user.
				if (json != null && !modify) {
					boolean approaching = json.optBoolean("approaching");
					// "approaching" false marks the pickup; nothing is drawn now, and from the
					// next tick the runnable calls localRoad instead.
					if (!approaching) {
						pickedUp = true;
					} else {
						// Control cancel
						boolean cancel = json.optBoolean("canceled");
						// When "canceled" is true, the map is left as it was and no other action
						// follows here.
						if (!cancel) {
							// getDouble throws if "lat" or "lng" is missing or not numeric; the
							// catch below then leaves the map unchanged.
							double latitude = json.getDouble("lat");
							double longitude = json.getDouble("lng");
							googleMap.clear();
							Marker m1 = addMarker(latitude, longitude, driver.getFirstName(), R.drawable.pin_taxi_disponible);
							Marker m2 = addMarker(reservation.getStartLatitude(), reservation.getStartLongitude(), reservation.getStartAdress(), R.drawable.pin_position);
							bounds(m1, m2);
							new Navigator(googleMap, reservation.getStartLatLng(), new LatLng(latitude, longitude)).findDirections(false, txtDistance, txtDuration, false);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on every tick once the traveler is picked up: routes from this device's location to the
	 * drop-off and turns the cancel button into "finish".
	 */
	private void localRoad() {
		Log.e("localRoad");
		// With "finish" on this button, onClick opens the finishing dialog; the modify button is
		// hidden because the pickup is past.
		txtCancel.setText(getString(R.string.frag_road_finish));
		txtModify.setVisibility(View.INVISIBLE);
		LatLng myLocation = ((SearchingForTaxiActivity) getActivity()).getLatLng();
		googleMap.clear();
		// The device's own position stands in for the taxi, using the taxi pin.
		Marker m1 = addMarker(myLocation.latitude, myLocation.longitude, driver != null ? driver.getFirstName() : null, R.drawable.pin_taxi_disponible);
		Marker m2 = addMarker(reservation.getEndLatitude(), reservation.getEndLongitude(), reservation.getEndAdress(), R.drawable.pin_position_b);
		bounds(m1, m2);
		// Routes from the drop-off to the device position and refreshes the distance and duration
		// labels on every tick.
		new Navigator(googleMap, reservation.getEndLatLng(), myLocation).findDirections(false, txtDistance, txtDuration, false);
	}

	// ==========================================================
	// Events
	// ==========================================================
	
	private void showCancelingDialog() {
		// Asks for confirmation; only "yes" starts CancelTripTask, and the dialog can also be
		// dismissed with back.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_ask);
				MyTextView txtMessage = (MyTextView) findViewById(R.id.txt_message);
				txtMessage.setText(getString(R.string.frag_pend_msg_canceling));
				findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						// The dialog closes first so it isn't left over the progress loader that
						// CancelTripTask shows.
						new CancelTripTask().execute();
					}
				});
				findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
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

	private void showFinishingDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_ask);
				MyTextView txtMessage = (MyTextView) findViewById(R.id.txt_message);
				txtMessage.setText(getString(R.string.frag_pend_msg_finishing));
				findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						// Finishing makes no server call; it only clears the stored reservation
						// and returns through startApp.
						startApp();
					}
				});
				findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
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

	/**
	 * Shared exit for a successful cancel and for finishing the trip.
	 */
	private void startApp() {
		// Set first so any tick already queued ends without rescheduling.
		isCanceled = true;
		// Popping this fragment detaches it, so the activity is taken first.
		SearchingForTaxiActivity activity = (SearchingForTaxiActivity) getActivity();
		activity.onBackPressed();
		// Dropping the stored reservation prevents this trip from being picked up again when the
		// app restarts.
		Reservation.clearStoredReservation(activity);
		activity.startApp();
	}
	
	/**
	 * Removes this fragment from the activity's manager, then pops the whole back stack, because a
	 * null name with POP_BACK_STACK_INCLUSIVE pops every entry.
	 */
	public void closeFragments() {
		FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
		tr.remove(this).commit();
		getFragmentManager().popBackStack(null, getFragmentManager().POP_BACK_STACK_INCLUSIVE);
	}
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the polling loop, which onViewCreated starts again with a new view.
        handler.removeCallbacks(runnable);
        // This uses the activity's manager, not the child manager that init searched.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // A map fragment in the activity's manager is removed here explicitly, only when it is
        // resumed; the one in this fragment's layout belongs to the child manager and goes with it.
        Fragment f = fm.findFragmentById(R.id.map_road);
        if (f != null && f.isResumed()) { 
            FragmentTransaction ft = fm.beginTransaction();  
            ft.remove(f);
            ft.commit();
        }
    }
}
