/*
 * Lets the user set up a taxi pickup at an airport terminal. The centre of a map is turned into an
 * address, and the user adds a flight number, passenger and bag counts and a pickup date; Next
 * bundles all of this into ConfirmationTerminalFragment. Each camera move cancels the running
 * LookForAdress task and starts a new one, whose result fills selectedPlace and the search label.
 * The counts and the date live in fields that the plus/minus and date dialogs copy, edit and write
 * back only on OK. onViewCreated must call init before setup, because setup's populateDate writes
 * into views that init looks up.
 */
package ma.itaxi.android.fragments;

import android.app.Dialog;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.beans.Place;
import ma.itaxi.android.utils.FragmentsManager;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyEditText;
import ma.itaxi.android.views.MyTextView;

public class FromTerminalFragment extends Fragment implements View.OnClickListener {

	/**
	 * Static, so one inflated layout is shared by every instance of this fragment. onDestroyView
	 * releases it, so it does not keep a destroyed activity alive.
	 */
	private static View view;
	private MyTextView txtBags, txtPassengers, txtHour, txtDay, txtSearch, txtSmallBags;
	private MyEditText editVol, editTerminal;
	private GoogleMap googleMap;
	private Dialog mDialog;
	private ImageView imgSatelite, imgLocation;
	/**
	 * Working state of the date dialog, shared by all its arrow handlers: currentMonth is
	 * zero-based as in Calendar, and maxDays is the day count the day arrows wrap at. valueDialog
	 * is the scratch count of the plus/minus dialog and is only copied into valueBags,
	 * valuePassengers or valueSmallBags when OK is pressed.
	 */
	private int currentDay, currentMonth, currentYear, currentHour,
	currentMinutes, maxDays, valueDialog, valueBags, valuePassengers, valueSmallBags;
	/**
	 * Pickup place sent to the confirmation screen; Next does nothing while it is null.
	 */
	private Place selectedPlace;
	/**
	 * Pickup date shown in txtDay/txtHour and sent on confirmation; the date dialog starts from
	 * it.
	 */
	private Date date;
	private MyTextView txtNumber;
	private LookForAdress adressTask;
	private ProgressBar progressSearch;
	/**
	 * Last camera target, passed to SearchFragment as its starting position.
	 */
	private double latitude, longitude;
	private LinearLayout layout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The shared view may still be attached to the container of an earlier instance, so it is
		// detached before a fresh layout is inflated.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		try {
			view = inflater.inflate(R.layout.fragment_from_terminal, container,
					false);
		} catch (InflateException e) {
			e.printStackTrace();
		}
		return view;
	}

	private void init(View view) {
		// Looks up the embedded map fragment through the child fragment manager; onDestroyView
		// removes that same child.
		googleMap = ((SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.map_from_terminal)).getMap();
		txtSearch = (MyTextView) view.findViewById(R.id.txt_search);
		progressSearch = (ProgressBar) view.findViewById(R.id.progress_search);
		txtNumber = (MyTextView) view.findViewById(R.id.txt_vol);
		txtPassengers = (MyTextView) view.findViewById(R.id.txt_passengers);
		txtSmallBags = (MyTextView) view.findViewById(R.id.txt_small_bags);
		txtBags = (MyTextView) view.findViewById(R.id.txt_big_bags);
		txtHour = (MyTextView) view.findViewById(R.id.txt_hour);
		txtDay = (MyTextView) view.findViewById(R.id.txt_day);
		layout = (LinearLayout) view.findViewById(R.id.lyt_vol);
		editVol = (MyEditText) view.findViewById(R.id.edit_vol);
		editTerminal = (MyEditText) view.findViewById(R.id.edit_terminal);
		imgSatelite = (ImageView) view.findViewById(R.id.img_satelite);
		imgLocation = (ImageView) view.findViewById(R.id.img_location);

		// Every tappable row and button routes to this fragment's onClick, which switches on the
		// view id.
		view.findViewById(R.id.lyt_big_bags).setOnClickListener(this);
		view.findViewById(R.id.lyt_small_bags).setOnClickListener(this);
		view.findViewById(R.id.lyt_date).setOnClickListener(this);
		view.findViewById(R.id.lyt_passengers).setOnClickListener(this);
		view.findViewById(R.id.aero).setOnClickListener(this);
		view.findViewById(R.id.aero2).setOnClickListener(this);
		view.findViewById(R.id.txt_okey).setOnClickListener(this);
		view.findViewById(R.id.txt_num_vol).setOnClickListener(this);
		view.findViewById(R.id.btn_next).setOnClickListener(this);

		txtSearch.setOnClickListener(this);
		txtNumber.setOnClickListener(this);
		imgSatelite.setOnClickListener(this);
		imgLocation.setOnClickListener(this);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		init(view);
		setup();
		// setup's populateDate needs the views from init, and the zoom needs googleMap, so these
		// three calls must stay in this order.
		zoomAtMyPosition();
		editTerminal.setEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				// Every camera move, whether from the user or from moveCamera/animateCamera
				// elsewhere in this class, cancels the pending lookup and starts a new one, so
				// only the latest position can update the address.
				Log.e("lat : " + position.target.latitude + " / lng : "
						+ position.target.longitude);
				latitude = position.target.latitude;
				longitude = position.target.longitude;
				stopingTask();
				adressTask = new LookForAdress(position.target);
				adressTask.execute();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setTitle(getString(R.string.title_from_terminal));
		((MainActivity) getActivity()).showRightIcon(R.drawable.favori___);
		((MainActivity) getActivity()).showLeftIcon(R.drawable.menu);		
	}

	private void showConfirmationFragment() {
		String flight = editVol.getEditableText().toString();
		// An empty flight number blocks navigation with a toast; a single character is enough to
		// pass.
		if (flight.length() <= 0) {
			Utils.showToast(getActivity(), getString(R.string.frag_aero_msg_error_flight));
		} else {
			Log.e("click");
			Fragment mFragment = new ConfirmationTerminalFragment();
			Bundle mBundle = new Bundle();
			mBundle.putInt("big", valueBags);
			mBundle.putInt("small", valueSmallBags);
			mBundle.putInt("passengers", valuePassengers);
			mBundle.putSerializable("place", selectedPlace);
			// "type" is fixed to "from", and the tag combines the target class name with this
			// screen's name.
			mBundle.putString("type", "from");
			mBundle.putString("flight", flight);
			mBundle.putSerializable("date", date);
			mFragment.setArguments(mBundle);
			FragmentsManager.switchContentAnim(getActivity(), mFragment,
					mFragment.getClass().toString()
					+ "FRAGMENT_FROM_TERMINAL", R.id.container,
					false, true, true);
		}
	}

	private void zoomAtMyPosition() {
		// Jumps straight to the user's position at zoom 18. goToCurrentLocation animates there at
		// zoom 16 instead.
		LatLng myLocation = ((MainActivity) getActivity()).getLatLng();
		CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
				myLocation.latitude, myLocation.longitude), 18);
		googleMap.moveCamera(mUpdate);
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
			showSearchFragment();
			break;

		case R.id.lyt_passengers:
			// The option codes pick the count to edit: 11 is passengers, 22 big bags and 33 small
			// bags, matching the switches in showDialog.
			showDialog(11);
			break;

		case R.id.lyt_small_bags:
			showDialog(33);
			break;

		case R.id.lyt_big_bags:
			showDialog(22);
			break;

		case R.id.lyt_date:
			showDateDialog();
			break;

		case R.id.btn_next:
			// Without a connection or a resolved place the tap is ignored and gives no message.
			if (Utils.isConnected(getActivity()) && selectedPlace != null) {
				showConfirmationFragment();
			}
			break;

		case R.id.aero:
			// aero, aero2 and txt_num_vol all just show or hide the flight-number panel.
			toggle();
			break;
		case R.id.aero2:
			toggle();
			break;

		case R.id.txt_num_vol:
			toggle();
			break;

		case R.id.txt_okey:
			Utils.hideKeyboard(getActivity());
			// Copies the typed flight number into the visible label, then closes the panel; the
			// confirmation reads editVol, not this label.
			txtNumber.setText(editVol.getEditableText().toString());
			toggle();
			break;
		}
	}

	private void toggleMap() {
		// Alternates between satellite and normal maps and swaps the icon to match; any map type
		// other than satellite switches to satellite.
		if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
			imgSatelite.setImageDrawable(getResources().getDrawable(
					R.drawable.satelite_normal));
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else {
			imgSatelite.setImageDrawable(getResources().getDrawable(
					R.drawable.satelite_active));
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
	}

	private void goToCurrentLocation() {
		LatLng myLocation = ((MainActivity) getActivity()).getLatLng();
		CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
				myLocation.latitude, myLocation.longitude), 16);
		googleMap.animateCamera(mUpdate);
	}

	/**
	 * Lets other code restore the counts and date; the views must already exist, so it is only
	 * usable after onViewCreated.
	 */
	public void setVariables(int passengers, int bags,int smallBags, Date date) {
		valueBags = bags;
		txtBags.setText(String.valueOf(bags));
		valueSmallBags = smallBags;
		txtSmallBags.setText(String.valueOf(smallBags));
		valuePassengers = passengers;
		txtPassengers.setText(String.valueOf(passengers));
		populateDate(date);
	}

	private void showSearchFragment() {
		Fragment mFragment = new SearchFragment();
		Bundle mBundle = new Bundle();
		mBundle.putString("source", "FRAGMENT_FROM_TERMINAL");
		mBundle.putDouble("latitude", latitude);
		mBundle.putDouble("longitude", longitude);
		mFragment.setArguments(mBundle);
		FragmentsManager.switchContentAnim(getActivity(), mFragment,
				mFragment.getClass().toString()
				+ "FRAGMENT_FROM_TERMINAL", R.id.container,
				false, true, true);
	}

	/**
	 * place must not be null. Moving the camera fires the camera listener, which starts a reverse
	 * lookup whose non-null result will replace selectedPlace and the label again.
	 */
	public void setPlace(Place place) {
		selectedPlace = place;
		txtSearch.setText(selectedPlace.getAddress());
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedPlace.getLatLng(), 18));
	}

	private void toggle() {
		if (layout.getVisibility() == View.VISIBLE) {
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Also stores the date so the dialog and the confirmation bundle use it; a new
	 * SimpleDateFormat is built for each call.
	 */
	private void populateDate(Date date) {
		this.date = date;
		txtDay.setText(new SimpleDateFormat("dd/MM/yyyy").format(date));
		txtHour.setText(new SimpleDateFormat("HH:mm").format(date));
	}

	/**
	 * Defaults: pickup time is now, one passenger and no bags. Only the fields are reset here, so
	 * the count labels keep whatever the layout shows.
	 */
	public void setup() {
		populateDate(new Date());
		valuePassengers = 1;
		valueBags = 0;
		valueSmallBags = 0;
	}

	/**
	 * Earliest allowed pickup, computed by Utils.addHoursToDate from the current time and 4.
	 */
	private Date getEarliestBookingDate() {
		return Utils.addHoursToDate(new Date(), 4);
	}

	/**
	 * Clamps the day after a year or month change. For example, if currentDay is 31 and
	 * Utils.maxDays returns 30 for the new month, the day becomes 30. It also refreshes maxDays
	 * for the day arrows.
	 */
	private void adaptDay(final MyTextView txtDay) {
		maxDays = Utils.maxDays(currentYear, currentMonth);
		if (currentDay > maxDays) {
			currentDay = maxDays;
		}
		txtDay.setText(String.valueOf(currentDay));
	}

	private void showDateDialog() {
		// Only one dialog is kept in mDialog, so any open one is closed before it is replaced.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_date_);
				// set the custom dialog components - textview
				final MyTextView txtYear = (MyTextView) findViewById(R.id.txt_year);
				final MyTextView txtMonth = (MyTextView) findViewById(R.id.txt_month);
				final MyTextView txtDay = (MyTextView) findViewById(R.id.txt_day);
				final MyTextView txtHour = (MyTextView) findViewById(R.id.txt_hour);
				final MyTextView txtMinute = (MyTextView) findViewById(R.id.txt_minute);

				// Falls back to the earliest bookable time when no date has been stored yet.
				if (date == null) {
					date = getEarliestBookingDate();
				}

				final String[] months = getResources().getStringArray(
						R.array.months);
				final Calendar calendar = Calendar.getInstance();
				// The calendar holds the stored date, not the current time, so the lower bounds in
				// the arrow handlers below are relative to that date.
				calendar.setTime(date);

				currentYear = calendar.get(Calendar.YEAR);
				currentMonth = calendar.get(Calendar.MONTH);
				currentDay = calendar.get(Calendar.DAY_OF_MONTH);
				currentHour = calendar.get(Calendar.HOUR_OF_DAY);
				currentMinutes = calendar.get(Calendar.MINUTE);
				maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

				txtYear.setText(String.valueOf(currentYear));
				txtMonth.setText(months[currentMonth]);
				txtDay.setText(String.valueOf(currentDay));
				txtHour.setText(String.valueOf(currentHour) + " H");

				txtMinute.setText(String.valueOf(currentMinutes) + " M");
				findViewById(R.id.btn_ok).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Date selectedDate = Utils.composingDate(
										currentYear, currentMonth, currentDay,
										currentHour, currentMinutes);
								// The composed date must be strictly after the earliest booking
								// time. For example, if now plus four hours is 14:00 and the user
								// picks 14:00, a toast is shown and the dialog stays open.
								if (selectedDate
										.after(getEarliestBookingDate())) {
									populateDate(selectedDate);
									mDialog.dismiss();
								} else {
									Utils.showToast(getActivity(),
											getString(R.string.msg_wrong_date));
								}
							}
						});

				findViewById(R.id.img_down_hour).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Hours wrap 0..23 and minutes wrap 0..59 without carrying into
								// the day or hour.
								currentHour--;
								if (currentHour < 0) {
									currentHour = 23;
								}
								txtHour.setText(String.valueOf(currentHour)
										+ " H");
							}
						});
				findViewById(R.id.img_up_hour).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								currentHour++;
								if (currentHour > 23) {
									currentHour = 0;
								}
								txtHour.setText(String.valueOf(currentHour)
										+ " H");
							}
						});
				findViewById(R.id.img_down_minute).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								currentMinutes--;
								if (currentMinutes < 0) {
									currentMinutes = 59;
								}
								txtMinute.setText(String
										.valueOf(currentMinutes) + " M");
							}
						});
				findViewById(R.id.img_up_minute).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								currentMinutes++;
								if (currentMinutes > 59) {
									currentMinutes = 0;
								}
								txtMinute.setText(String
										.valueOf(currentMinutes) + " M");
							}
						});
				findViewById(R.id.img_down_year).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								currentYear--;
								// The year cannot drop below the stored date's year; going up has
								// no limit.
								if (calendar.get(Calendar.YEAR) > currentYear) {
									currentYear = calendar.get(Calendar.YEAR);
								}
								adaptDay(txtDay);
								txtYear.setText(String.valueOf(currentYear));
							}
						});
				findViewById(R.id.img_up_year).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								currentYear++;
								adaptDay(txtDay);
								txtYear.setText(String.valueOf(currentYear));
							}
						});
				findViewById(R.id.img_down_month).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								currentMonth--;
								// Within the stored date's year the month cannot go below its
								// month. For example, with a stored month of 5 (June), pressing
								// down from 5 gives 4, which is put back to 5. In a later year the
								// month wraps from 0 to the last entry of months.
								if ((calendar.get(Calendar.YEAR) == currentYear)
										&& calendar.get(Calendar.MONTH) > currentMonth) {
									currentMonth = calendar.get(Calendar.MONTH);
								}
								if (currentMonth < 0) {
									currentMonth = months.length - 1;
								}
								adaptDay(txtDay);
								txtMonth.setText(months[currentMonth]);

							}
						});
				findViewById(R.id.img_up_month).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								currentMonth++;
								if (currentMonth >= months.length) {
									currentMonth = 0;
								}
								adaptDay(txtDay);
								txtMonth.setText(months[currentMonth]);

							}
						});

				findViewById(R.id.img_down_day).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								currentDay--;
								// Likewise, in the stored date's own month the day cannot go below
								// its day; otherwise going below 1 wraps to maxDays.
								if (calendar.get(Calendar.DAY_OF_MONTH) > currentDay
										&& calendar.get(Calendar.YEAR) == currentYear
										&& calendar.get(Calendar.MONTH) == currentMonth) {
									currentDay = calendar
											.get(Calendar.DAY_OF_MONTH);
								}
								if (currentDay < 1) {
									currentDay = maxDays;
								}
								txtDay.setText(String.valueOf(currentDay));
							}
						});
				findViewById(R.id.img_up_day).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Going past maxDays wraps to 1 without moving to the next month.
								currentDay++;
								if (currentDay > maxDays) {
									currentDay = 1;
								}
								txtDay.setText(String.valueOf(currentDay));
							}
						});

			}
		};
		mDialog.setCancelable(true);
		mDialog.show();
	}

	private void showDialog(final int option) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_value_plus_minus);
				// set the custom dialog components - textview
				final MyTextView txt = (MyTextView) findViewById(R.id.txt_message);

				final TextView value = (TextView) findViewById(R.id.txt_value);
				// Starts from the current committed count for the chosen option; an unknown option
				// leaves it at 0 with empty labels.
				valueDialog = 0;
				switch (option) {// passanger
				case 11:
					valueDialog = valuePassengers;
					value.setText(String.valueOf(valuePassengers));
					txt.setText(getString(R.string.frag_aero_txt_passengers));
					break;
				case 22:// big bags
					valueDialog = valueBags;
					value.setText(String.valueOf(valueBags));
					txt.setText(getString(R.string.frag_aero_txt_bags));
					break;
				case 33:// small bags
					valueDialog = valueSmallBags;
					value.setText(String.valueOf(valueSmallBags));
					txt.setText(getString(R.string.frag_aero_txt_small_bags));
					break;
				}

				findViewById(R.id.img_plus).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								valueDialog++;
								value.setText(String.valueOf(valueDialog));
							}
						});
				findViewById(R.id.img_moins).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								valueDialog--;
								// Floor per option: passengers never go below 1 and bags never go
								// below 0. For example, 1 passenger minus one gives 0, which is
								// raised back to 1.
								if (valueDialog <= 0) {
									if (option == 11) {
										valueDialog = 1;
									} else {
										valueDialog = 0;
									}
								}
								value.setText(String.valueOf(valueDialog));
							}
						});

				findViewById(R.id.btn_ok).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Only OK commits the edited count to both the field and its
								// label; cancelling the dialog discards it.
								switch (option) {// passanger
								case 11:
									valuePassengers = valueDialog;
									txtPassengers.setText(String
											.valueOf(valueDialog));
									break;
								case 22:
									valueBags = valueDialog;
									txtBags.setText(String.valueOf(valueDialog));
									break;
								case 33:
									valueSmallBags = valueDialog;
									txtSmallBags.setText(String.valueOf(valueDialog));
									break;
								}
								mDialog.dismiss();
							}
						});

			}
		};
		mDialog.setCancelable(true);
		mDialog.show();
	}

	/**
	 * Reverse-geocodes one map position. It is built on the main thread inside the camera
	 * listener, so its constructor can show the spinner directly.
	 */
	private class LookForAdress extends AsyncTask<Void, Void, Place> {
		LatLng location;
		public LookForAdress(LatLng location) {
			this.location = location;
			setProgression(true);
		}

		@Override
		protected Place doInBackground(Void... params) {
			// Runs off the main thread; Services.getAdress turns the coordinates into a Place, and
			// a null result is tolerated below.
			return Services.getAdress(getActivity(), location.latitude, location.longitude);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.d("onCancelled");
			// A cancelled task never reaches onPostExecute, so the spinner is hidden here, unless
			// a newer lookup has started and still needs it.
			if (adressTask == null)
				setProgression(false);
		}

		@Override
		protected void onPostExecute(Place result) {
			// A null result hides the spinner but keeps the previous place and label.
			setProgression(false);
			if (result != null) {
				selectedPlace = result;
				txtSearch.setText(selectedPlace.getAddress());
			}
		}
	}

	private void stopingTask() {
		// Cancels with interruption and clears the field, so the next lookup starts from a clean
		// reference.
		if (adressTask != null) {
			adressTask.cancel(true);
			adressTask = null;
		}
	}

	private void setProgression(boolean prog) {
		progressSearch.setVisibility(prog ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes an open dialog so it does not outlive the view it writes into.
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		view = null;
		FragmentManager fm = getChildFragmentManager();
		Fragment fragment = (fm.findFragmentById(R.id.map_from_terminal));
		// Removes the child map fragment so the next onCreateView does not find a stale map under
		// the same id; this only happens when that fragment is resumed.
		if (fragment.isResumed()) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}
	}
}
