/*
 * Shows the chosen trip's start and end on a map with a route, asks the server for a price or
 * estimate, and lets the user book a new trip or update an existing reservation. The view is wired
 * in onViewCreated, and a price request runs on every resume, on every options change reported by
 * the child options fragment, and on retry presses. The confirm button's own label doubles as
 * state: with the confirm string a press checks the stored user and starts a booking or update
 * task, and with any other label it asks for the price again. The background tasks read the trip
 * options from the child options fragment, and their results drive dialogs, toasts and
 * MainActivity navigation.
 */
package ma.itaxi.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ma.itaxi.android.BuildConfig;
import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.RegistrationActivity;
import ma.itaxi.android.beans.TripOptions;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.dialogs.MessageDialogWithLogo;
import ma.itaxi.android.map.Navigator;
import ma.itaxi.android.utils.FragmentsManager;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyButton;
import ma.itaxi.android.views.MyTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the confirm button, the retry icon and the price panel, and as
 * the listener the options fragment calls when options change.
 */
public class ConfirmationFragment extends Fragment implements View.OnClickListener,
		TripOptionsFragment.OnTripOptionsChangeListener {

	/**
	 * Read from the "from" argument; the value "reservation" makes a confirm press update trip
	 * tripId instead of booking a new trip.
	 */
	private String from;
	private Navigator navigator;
	private GoogleMap googleMap;
	private MyTextView txtStart, txtEnd;
	private MyTextView txt_tarif;
	private TextView txt_price;
	private TextView txt_priceDetail;
	private MyButton btnConfirm;
	/**
	 * Copied in by setPrice from the last price response.
	 */
	private int estimateFrom;
	private int estimateTo;
	private int price, estimatedPrice;
	private int fee;
	/**
	 * The one dialog this fragment tracks; showDialog and showConfirmEmailDialog dismiss a
	 * still-showing one before replacing it, so the two never stack.
	 */
	private Dialog mDialog;
	/**
	 * Read from the "tripId" argument and used only when from is "reservation", as the id of the
	 * reservation to update.
	 */
	private int tripId;
	private TripOptionsFragment tripOptionsFragment;
	private LinearLayout lytTry;
	private LinearLayout lytPrice;
	private MyTextView txt_plus_compteur;

	public ConfirmationFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both arguments are read before any view exists, so init, onClick and the tasks can rely
		// on them; the fragment must be created with an arguments bundle.
		from = getArguments().getString("from");
		tripId = getArguments().getInt("tripId");
		return inflater.inflate(R.layout.fragment_confirmation, container, false);
	}

	private void init(View view) {
		// The map is a child fragment declared in this layout, so it is looked up through the
		// child fragment manager; populateMap draws on the map taken here.
		googleMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_confirm)).getMap();
		txtEnd = (MyTextView) view.findViewById(R.id.txt_end);
		txtStart = (MyTextView) view.findViewById(R.id.txt_start);
		txt_tarif = (MyTextView) view.findViewById(R.id.txt_tarif);
		txt_price = (TextView) view.findViewById(R.id.txt_price);
		txt_priceDetail = (TextView) view.findViewById(R.id.txt_priceDetail);
		lytTry = (LinearLayout) view.findViewById(R.id.lyt_try);
		lytPrice = (LinearLayout) view.findViewById(R.id.lyt_price);
		btnConfirm = (MyButton) view.findViewById(R.id.btn_confirm);
		tripOptionsFragment = (TripOptionsFragment) getChildFragmentManager().findFragmentById(R.id.trip_options);
		// The options fragment is seeded with the activity's current options before this fragment
		// registers as its listener.
		tripOptionsFragment.setTripOptions(((MainActivity) getActivity()).getTripOptions());
		tripOptionsFragment.setOptionsChangedListener(this);
		// The budget flavor hides the options fragment.
		if (BuildConfig.FLAVOR.equals("budget")) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().hide(tripOptionsFragment).commit();
		}
		view.findViewById(R.id.btn_confirm).setOnClickListener(this);
		view.findViewById(R.id.img_try).setOnClickListener(this);
		// The price panel is clickable so the user can open the explanation of how the fare is
		// computed.
		lytPrice.setOnClickListener(this);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// init must run first, because populateMap and refreshTripOptions read tripOptionsFragment
		// and the views it looks up.
		init(view);
		populateMap();
		refreshTripOptions();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			((MainActivity) getActivity()).setTitle(getString(R.string.title_confirmation));
			((MainActivity) getActivity()).showLeftIcon(R.drawable.retour);
			((MainActivity) getActivity()).showRightIcon(0);
		}
			// A price request runs on every resume, the first one included, so the shown price
			// follows the current options after coming back from the registration or profile
			// screens.
			new PriceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reloads the options held by the static MainActivity.main into the options fragment, then
	 * asks the fragment held in TripOptionsFragment.fragmentOptions to redraw its values.
	 */
	public void refreshTripOptions() {
		MainActivity main = (MainActivity) MainActivity.main;
		tripOptionsFragment.setTripOptions(main.getTripOptions());
		final TripOptionsFragment tripOptionsFragment = (TripOptionsFragment) TripOptionsFragment.fragmentOptions;
		tripOptionsFragment.refreshValues();
	}

	/**
	 * A price of -1 swaps the price panel for the retry panel and relabels the button, so the next
	 * press reprices instead of booking, since onClick compares the label. Airport trips show a
	 * fixed price; all other trips show a range.
	 */
	private void setPrice(int price, int estimateFrom, int estimateTo, int fee) {
		this.price = price;
		this.estimateFrom = estimateFrom;
		this.estimateTo = estimateTo;
		this.fee = fee;
		// The label is reset to the confirm string first, so a good price after a failed one makes
		// the next press book again.
		btnConfirm.setText(getString(R.string.frag_confirmation_));
		if (price == -1) {
			lytTry.setVisibility(View.VISIBLE);
			lytPrice.setVisibility(View.GONE);
			btnConfirm.setText(getString(R.string.frag_confirmation_try));
		} else {
			if (tripOptionsFragment.getTripOptions().isAirportTrip()) {
				txt_tarif.setText("TARIF ");
				txt_priceDetail.setText("");
				// A price of -2 on an airport trip shows no amount and says an agent will follow
				// up once the booking is made.
				if(price == -2){
					txt_price.setText("Plus de détails requis");
					txt_priceDetail
							.setText("Complétez votre réservation et un agent vous contactera pour plus de détails.");
				}else{
					txt_price.setText(price + " " + getActivity().getResources().getString(R.string.unit));
					txt_priceDetail
							.setText("Complétez votre réservation et vous receverez un email pour payer en ligne.");
				}
				

			} else {
				txt_tarif.setText("TARIF ESTIMÉ ");
				// With estimateFrom 50 and estimateTo 70 this reads "50 à 70 " followed by the
				// unit string and "*".
				txt_price.setText(estimateFrom + " à " + estimateTo + " "
						+ getActivity().getResources().getString(R.string.unit) + "*");

				// The itaxi flavor shows the fee text. With fee 10 it reads
				// "(Compteur + 10 DH de frais de service)".
				if (BuildConfig.FLAVOR.equals("itaxi")) {
					txt_priceDetail.setText("(Compteur + " + fee + " DH de frais de service)");
				} else {
					txt_priceDetail.setText("(-20% sur le prix du compteur)");
				}
			}
		}

	}

	/**
	 * Runs only when both start and end are set; it fills the two address fields, adds a marker
	 * for each end, has a Navigator draw directions between them, and fits the camera to both
	 * markers.
	 */
	private void populateMap() {

		if (tripOptionsFragment.getTripOptions().getStart() != null
				&& tripOptionsFragment.getTripOptions().getEnd() != null) {
			txtEnd.setText(tripOptionsFragment.getTripOptions().getEnd().getAddress());
			txtStart.setText(tripOptionsFragment.getTripOptions().getStart().getAddress());

			Marker startMarker = googleMap.addMarker(new MarkerOptions()
					.position(tripOptionsFragment.getTripOptions().getStart().getLatLng())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_position))
					.title(tripOptionsFragment.getTripOptions().getStart().getAddress()));

			Marker endMarker = googleMap.addMarker(new MarkerOptions()
					.position(tripOptionsFragment.getTripOptions().getEnd().getLatLng())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red))
					.title(tripOptionsFragment.getTripOptions().getEnd().getAddress()));

			Navigator navigator = new Navigator(googleMap, tripOptionsFragment.getTripOptions().getStart().getLatLng(),
					tripOptionsFragment.getTripOptions().getEnd().getLatLng());
			navigator.findDirections(false);

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(startMarker.getPosition());
			builder.include(endMarker.getPosition());
			LatLngBounds bounds = builder.build();
			// The four-argument form fits the bounds into a 200 by 200 pixel area with no padding,
			// and it does not need the map to be laid out yet, unlike the two-argument form.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 200, 200, 0);
			googleMap.moveCamera(cameraUpdate);
			googleMap.animateCamera(cameraUpdate);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_when:
			showDialog(getActivity(), getString(R.string.msg_coming_soon));
			break;

		case R.id.btn_confirm:

			// The label tells the two states apart: with the confirm string the press tries to
			// book, and with the try string set by setPrice it only reprices.
			if (getString(R.string.frag_confirmation_).equals(btnConfirm.getText())) {
				if (isConnectedAndVerified()) {
					Utils.isUpperToNow(tripOptionsFragment.getTripOptions().getDate());
					// The trip date must be after the current time, otherwise only a toast is
					// shown and no task starts.
					if (Utils.isUpperToNow(tripOptionsFragment.getTripOptions().getDate())) {
						// An edit opened from a reservation updates that reservation; every other
						// entry point books a new trip.
						if (from.equals("reservation")) {
							new UpdateReservationTask(tripId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							new BookTripTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					} else {
						Toast.makeText(getActivity(), "La date doit être  supérieure à la date actuelle",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// An airport pickup opens registration with "skip" only when terms are not
					// confirmed or the user is blocked. Other trips, airport drop-offs included, need
					// the phone confirmed and open registration without it.
					if (tripOptionsFragment.getTripOptions().isAirportPickup()) {
						if (isConfirmed()) {
							if (isEmailConfirmed()) {
								if (tripOptionsFragment.getTripOptions().getFlight().length() > 0) {
								} else {
									// Reached when the user is confirmed but no flight was given,
									// which is the only part of the airport rule still failing.
									Toast.makeText(getActivity(), "Merci d'indiquer le nombre du vol",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								// The stored user says the email is unconfirmed, so the server is
								// asked; a positive answer is saved locally and the press is
								// handled again.
								new CheckEmailConfirmationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						} else {
							Intent mIntent = new Intent(getActivity(), RegistrationActivity.class);
							mIntent.putExtra("skip", true);
							startActivity(mIntent);
						}
					} else {
						Intent mIntent = new Intent(getActivity(), RegistrationActivity.class);
						startActivity(mIntent);
					}
				}
			} else {
				// Here the button carries the try label after a failed price, so the press asks
				// for the price again.
				new PriceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			break;

		case R.id.lyt_price:
			// The first line of the explanation depends on the flavor, matching the detail text
			// setPrice shows for non-airport trips.
			String lineOne = null;
			if (BuildConfig.FLAVOR.equals("itaxi")) {
				lineOne = " Le tarif final sera toujours le montant affiché sur le compteur plus les frais de service.";
			} else {
				lineOne = " Le tarif sera toujours le montant affiché sur le compteur moins 20%.";
			}
			MessageDialogWithLogo messageDialog = new MessageDialogWithLogo(getActivity(),
					android.R.style.Theme_Translucent_NoTitleBar, "Calcul du tarif", lineOne,
					"L'estimation du tarif affichée est à titre indicatif seulement car le montant sur le compteur dépendera du trajet suivi et des embouteillages. ",
					true);
			messageDialog.show();
			break;
		case R.id.img_try:
			new PriceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			break;
		}
	}

	/**
	 * True only for a stored user who is not blocked and has confirmed the terms; email and phone
	 * are not checked.
	 */
	private boolean isConfirmed() {
		User mUser = User.getStoredUser(getActivity());
		return (mUser != null && !mUser.isBlocked() && mUser.isTermsConfirmed());
	}

	/**
	 * Reads only the locally stored flag; CheckEmailConfirmationTask asks the server when this is
	 * false.
	 */
	private boolean isEmailConfirmed() {
		User mUser = User.getStoredUser(getActivity());
		return (mUser != null && mUser.isEmailConfirmed());
	}

	private boolean isConnectedAndVerified() {
		// The stored user is read on each call, so changes saved by registration or by
		// CheckEmailConfirmationTask count on the next press.
		User mUser = User.getStoredUser(getActivity());
		// Airport pickups need an unblocked user with terms and email confirmed and a non-empty
		// flight. All other trips need an unblocked user with phone and terms confirmed.
		return (mUser != null && ((tripOptionsFragment.getTripOptions().isAirportPickup() && (!mUser.isBlocked()
				&& mUser.isTermsConfirmed() && mUser.isEmailConfirmed())
				&& tripOptionsFragment.getTripOptions().getFlight().length() > 0)
				|| (!tripOptionsFragment.getTripOptions().isAirportPickup()
						&& (!mUser.isBlocked() && mUser.isPhoneConfirmed() && mUser.isTermsConfirmed()))));
	}

	/**
	 * Asks the server whether the stored user's email is now confirmed; with no stored user the
	 * answer is false without a request.
	 */
	private class CheckEmailConfirmationTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {
			User mUser = User.getStoredUser(getActivity());
			if (mUser != null) {
				return Services.isEmailConfirmed(getActivity(), mUser);
			} else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean isConfirmed) {
			if (isConfirmed) {
				User mUser = User.getStoredUser(getActivity());
				// The flag is saved before the press is replayed, so isConnectedAndVerified or
				// isEmailConfirmed sees it; without that the replay would start this task again.
				mUser.setEmailConfirmed(true);
				User.storeUser(getActivity(), mUser);
				// The confirm press is handled again, so the flight and date checks still apply
				// and an edited reservation is updated rather than booked anew.
				onClick(btnConfirm);
			} else {
				// A negative answer offers a dialog that can open the profile screen.
				showConfirmEmailDialog();
			}
		}

	}

	/**
	 * The yes button closes the dialog and opens the profile screen; the no button only closes it.
	 */
	private void showConfirmEmailDialog() {
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();

		mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_ask);

				((MyTextView) findViewById(R.id.txt_message))
						.setText(getString(R.string.frag_conf_aero_confirm_email));

				((MyButton) findViewById(R.id.btn_yes))
						.setText(getString(R.string.frag_conf_aero_see_profil));

				((MyButton) findViewById(R.id.btn_no)).setText(getString(R.string.frag_conf_aero_okey));

				findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						showProfilFragment();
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

	private void showProfilFragment() {
		ProfilFragment mFragment = new ProfilFragment();
		// Replaces the content of R.id.container with a new profile fragment tagged by its class
		// string.
		FragmentsManager.switchContentAnim(getActivity(), mFragment, mFragment.getClass().toString(),
				R.id.container, false, true, true);
	}

	@Override
	public void onDestroyView() {
		// Looks up the map fragment through the activity's fragment manager and removes it there
		// when it is found and resumed, before the view is torn down.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment fragment = (fm.findFragmentById(R.id.map_confirm));
		if (fragment != null && fragment.isResumed()) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}
		super.onDestroyView();
	}

	/**
	 * The text is captured by the anonymous dialog and set when the dialog is created; its ok
	 * button only closes it.
	 */
	public void showDialog(Context context, String text) {
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();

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
		new PriceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Shows the price panel and a loader, asks the server for the price of the current options,
	 * then either fills the price through setPrice or shows the retry panel.
	 */
	private class PriceTask extends AsyncTask<Void, Void, JSONObject> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			lytTry.setVisibility(View.GONE);
			lytPrice.setVisibility(View.VISIBLE);
			progress = Utils.getLoader(getActivity(), getString(R.string.frag_confirmation_calcule));

		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			User mUser = User.getStoredUser(getActivity());
			// The stored user is read on the background thread on each request, and the options
			// come from the child options fragment.
			return Services.tripPrice(getActivity(), mUser, tripOptionsFragment.getTripOptions(), 0);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The loader is closed first, so it closes on every outcome.
			progress.dismiss();
			if (result != null) {
				try {
					// optInt gives 0 for a missing key, so a response without "price" takes the
					// priced path with 0 rather than the -1 retry path.
					setPrice(result.optInt("price"), result.optInt("estimateFrom"),
							result.optInt("estimateTo"), result.optInt("fee"));
					// getBoolean throws when the value is not a boolean; the catch only prints the
					// trace, and the price has already been set by then.
					if(result.has("couponvalid")){
						if(!result.getBoolean("couponvalid")){
							Log.e("invalid");
							String message = result.optString("msg");
							// The server message is shown only when it is non-empty; optString
							// gives an empty string for a missing "msg".
							if(!"".equals(message)){
								Toast.makeText(getActivity(),message,Toast.LENGTH_LONG).show();
							}
						}
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// With no response the retry panel replaces the price panel.
				lytPrice.setVisibility(View.GONE);
				lytTry.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Books the current options and routes by trip kind: the airport and reservation cases show a
	 * confirmation and return to the start screen, and an immediate ride opens the pending screen.
	 */
	private class BookTripTask extends AsyncTask<Void, Void, JSONObject> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getActivity(), getString(R.string.frag_confirmation_resa));

		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			User mUser = User.getStoredUser(getActivity());
			// With no stored user no request is made and the null result leads to the error toast.
			return mUser == null ? null
					: Services.bookTrip(getActivity(), mUser, tripOptionsFragment.getTripOptions(), 0);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			progress.dismiss();
			if (result != null) {
				try {

					MainActivity main = (MainActivity) MainActivity.main;

					// getInt throws when "tripid" is absent, and the catch then shows the error.
					// Only an id above 0 counts as a booking.
					final int tripId = result.getInt("tripid");

					if (tripId > 0) {

						// The airport check comes first, so an airport trip that is also a
						// reservation gets the online payment message.
						if (tripOptionsFragment.getTripOptions().isAirportTrip()) {
							String title = "Confirmation";
							String subject = "Votre réservation est prise en compte.";
							String body = "Vous receverez un email pour payer en ligne. Effectuez votre paiement pour confirmer votre navette.";
							MessageDialogWithLogo dialog = new MessageDialogWithLogo(getActivity(),
									android.R.style.Theme_Translucent_NoTitleBar, title, subject, body, false);
							dialog.show();
							main.showStartFragment();
						} else if (tripOptionsFragment.getTripOptions().isReservation()) {
							String title = "Confirmation";
							String subject = "Votre réservation est prise en compte.";
							String body = "Vous receverez un sms avec les coordonées de votre chauffeur bientôt.";
							MessageDialogWithLogo dialog = new MessageDialogWithLogo(getActivity(),
									android.R.style.Theme_Translucent_NoTitleBar, title, subject, body, false);
							dialog.show();
							main.showStartFragment();
						} else {
							// An immediate ride hands the new trip id and its options to the
							// activity's pending screen.
							main.startPending(tripId, tripOptionsFragment.getTripOptions());
						}
					} else {
						Utils.showToast(getActivity(), getString(R.string.msg_error_global));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Utils.showToast(getActivity(), getString(R.string.msg_error_global));
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.msg_error_global));
			}
		}
	}

	/**
	 * Sends the edited options for an existing reservation; the id is passed in at creation rather
	 * than read from the fragment field.
	 */
	private class UpdateReservationTask extends AsyncTask<Void, Void, JSONObject> {
		ProgressDialog progress;
		private int tripId;

		public UpdateReservationTask(int tripId) {
			this.tripId = tripId;
		}

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getActivity(), getString(R.string.frag_confirmation_update_res));
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			User mUser = User.getStoredUser(getActivity());
			// With no stored user no request is made, and the null result ends the task with only
			// the loader closed.
			return mUser == null ? null : Services.updateReservation(getActivity(), mUser,
					tripOptionsFragment.getTripOptions(), tripId);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The loader is closed before the result is checked, so it closes even when nothing
			// else is shown.
			progress.dismiss();

			MainActivity main = (MainActivity) MainActivity.main;

			try {
				// A null result or "ok" false shows nothing; a missing "ok" makes getBoolean throw
				// and the catch only prints the trace.
				if (result != null && result.getBoolean("ok")) {
					String title = "Confirmation";
					String subject = "Votre réservation a bien été mise à jour.";
					String body = "";
					MessageDialogWithLogo dialog = new MessageDialogWithLogo(getActivity(),
							android.R.style.Theme_Translucent_NoTitleBar, title, subject, body, false);
					dialog.show();

					// The activity's options are reset before going back, so the edited reservation
					// does not carry over to the next booking. The options fragment leaves with this
					// screen; resetting it would reprice a trip with no places and crash.
					main.setTripOptions(new TripOptions());

					// Going back leaves this screen after the confirmation dialog has been shown.
					main.onBackPressed();

				}
			} catch (JSONException e) {

				e.printStackTrace();
			}

		}

	}

}
