/*
 * Shows an ongoing trip. onCreate takes the reservation from the intent or from storage and puts
 * SearchingForTaxiFragment in the pending container; with no reservation it returns to
 * MainActivity instead. A Google API client connects in onStart and disconnects in onStop. Once
 * connected, it asks for high-accuracy fixes every second, and each fix overwrites the shared
 * latitude and longitude. getLatLng reads those fields from any thread and fills them from the
 * last known location when no fix has come yet. The static active flag follows onResume and
 * onPause.
 */
package ma.itaxi.android;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import ma.itaxi.android.beans.Reservation;
import ma.itaxi.android.fragments.SearchingForTaxiFragment;
import ma.itaxi.android.utils.FragmentsManager;

/**
 * Hosts a booked trip in R.id.containerPending: the search for a taxi, then the driver's
 * progress. It keeps the traveler's position, which its fragments send with their polls.
 */
public class SearchingForTaxiActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * True while the screen is in the foreground, when GcmIntentService posts no notification.
	 */
	public static boolean active;

	/**
	 * Read by getLatLng on the fragments' background threads, hence volatile. 0 means no fix yet.
	 */
	private volatile double latitude;
	private volatile double longitude;

	private GoogleApiClient mGoogleApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searching_for_taxi);

		// Built once here but connected only between onStart and onStop, so fixes arrive only
		// while the screen is visible.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		// MainActivity.startPending passes the reservation; a notification passes only a trip id,
		// and the trip is then the one startPending stored.
		Reservation reservation = (Reservation) getIntent().getSerializableExtra("reservation");
		if (reservation == null)
			reservation = Reservation.getStoredReservation(this);
		if (reservation == null) {
			// Returning stops onCreate here, so no fragment is added while the activity finishes
			// and MainActivity starts.
			startApp();
			return;
		}
		SearchingForTaxiFragment mFragment = new SearchingForTaxiFragment();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("reservation", reservation);
		mFragment.setArguments(mBundle);
		// Replaces whatever the container shows, with no back-stack entry and no animation, so
		// back leaves the activity rather than emptying the container.
		FragmentsManager.switchContentAnim(this, mFragment, mFragment.getClass().toString(), R.id.containerPending, true, false, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mGoogleApiClient.connect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}

	@Override
	protected void onStop() {
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	/**
	 * The traveler's position: the latest fix, else the provider's last known one, else
	 * Casablanca, as MainActivity.getLatLng falls back. Safe to call from a background thread.
	 */
	public LatLng getLatLng() {
		if (latitude == 0 || longitude == 0) {
			Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (lastLocation == null)
				return new LatLng(33.586609, -7.632392);
			// Storing the last known location through onLocationChanged means later calls skip
			// this lookup until a live fix overwrites the fields.
			onLocationChanged(lastLocation);
		}
		return new LatLng(latitude, longitude);
	}

	/**
	 * Leaves the trip for the app's start screen. MainActivity finished itself when the trip
	 * began, so a new one is started.
	 */
	public void startApp() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	public void onConnected(Bundle bundle) {
		LocationRequest mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Asks for a fix about every 1000 ms; each one arrives in onLocationChanged.
		mLocationRequest.setInterval(1000);
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int cause) {}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}
}
