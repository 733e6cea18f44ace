/*
 * Books a ride to an airport terminal from a map screen. Each time the map camera settles, the
 * fragment cancels the pending lookup and runs a new reverse-geocode task in the background; its
 * result becomes selectedPlace and fills the search label. Passenger and bag counts are edited in
 * a plus/minus dialog, and the pickup time in a wheel dialog whose choice must fall after the
 * earliest booking time. Both dialogs work on shared fields and write them back only on OK. The
 * Next button bundles every choice into a ConfirmationTerminalFragment, and onViewCreated must run
 * init before setup and the first camera move because both touch the widgets and the map.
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

/**
 * A single onClick handler serves every clickable view in the layout and dispatches on the view
 * id.
 */
public class ToTerminalFragment extends Fragment implements View.OnClickListener {

	/**
	 * Kept in a static field, so the inflated view is shared by every instance of the class until
	 * onDestroyView releases it.
	 */
	private static View view;
	/**
	 * txtNumber shows the flight number only after it is confirmed with txt_okey; the raw typed
	 * text lives in editVol.
	 */
	private MyTextView txtNumber, txtSearch, txtPassengers, txtSmallBags,
			txtBags, txtHour, txtDay;
	/**
	 * valueDialog is the working copy edited inside the plus/minus dialog and is copied back only
	 * on OK; maxDays is the ceiling the day wheels wrap against.
	 */
	private int valuePassengers, valueBags, valueSmallBags, valueDialog,
			maxDays;
	private LinearLayout layout;
	private GoogleMap googleMap;
	private ImageView imgSatelite;
	private ImageView imgLocation;
	/**
	 * Only one dialog exists at a time: opening either dialog first dismisses whichever one is
	 * still showing.
	 */
	private Dialog mDialog;
	private ProgressBar progressSearch;
	/**
	 * Latest reverse-geocode task, or null after stopingTask cancels it.
	 */
	private LookForAdress adressTask;
	/**
	 * Set by setPlace from a search result or by a finished lookup; Next does nothing while it is
	 * null.
	 */
	private Place selectedPlace;
	/**
	 * Last camera target, handed to the search screen as its starting point.
	 */
	private double latitude, longitude;
	private MyEditText editVol, editTerminal;
	/**
	 * Chosen pickup time; setup sets it to the current time and the date dialog replaces it only
	 * after validation.
	 */
	private Date date;
	// DATE & HOUR
	private int currentMinutes, currentYear, currentDay, currentHour,
			currentMonth;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The shared view may still be attached to the container of an earlier instance, so it is
		// detached before a new view takes its place.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}

		// If inflation fails, the exception is only printed and the earlier value of view is
		// returned.
		try {
			view = inflater.inflate(R.layout.fragment_to_terminal, container,
					false);
		} catch (InflateException e) {
			e.printStackTrace();
		}

		return view;
	}

	/**
	 * Binds every widget and the map, and registers this fragment as their click listener; the
	 * other methods assume these fields are set.
	 */
	private void init(View view) {
		// The map fragment is nested in this fragment's layout, so it is found through the child
		// fragment manager.
		googleMap = ((SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.map_to_terminal)).getMap();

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
		// Order matters: setup writes into txtDay and txtHour, and zoomAtMyPosition needs
		// googleMap, both set by init.
		this.init(view);
		this.setup();
		this.zoomAtMyPosition();

		// The terminal field is display only.
		editTerminal.setEnabled(false);

		googleMap.getUiSettings().setZoomControlsEnabled(true);
		// The listener runs after each camera move, including the programmatic moves in
		// zoomAtMyPosition and setPlace, so every move ends in a fresh address lookup.
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				Log.e("lat : " + position.target.latitude + " / lng : "
						+ position.target.longitude);

				// Saved so that showSearchFragment can start the search around the current map
				// center.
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
		((MainActivity) getActivity()).setTitle(getString(R.string.title_to_terminal));
		((MainActivity) getActivity()).showRightIcon(R.drawable.favori__);
		((MainActivity) getActivity()).showLeftIcon(R.drawable.menu);
	}

	private void showConfirmationFragment() {
		// The flight is read straight from the edit box, so typed text is sent even if txt_okey
		// was never pressed.
		String flight = editVol.getEditableText().toString();
		
		ConfirmationTerminalFragment mFragment = new ConfirmationTerminalFragment();
		Bundle mBundle = new Bundle();
		mBundle.putInt("big", valueBags);
		mBundle.putInt("small", valueSmallBags);
		mBundle.putInt("passengers", valuePassengers);
		// Place and Date travel as Serializable values; the receiver reads them back under these
		// same keys.
		mBundle.putSerializable("place", selectedPlace);
		mBundle.putString("type", "to");
		mBundle.putString("flight", flight);
		mBundle.putSerializable("date", date);
		mFragment.setArguments(mBundle);
		// The back-stack tag is the confirmation fragment's class name plus a fixed suffix.
		FragmentsManager.switchContentAnim(getActivity(), mFragment,
				mFragment.getClass().toString() + "FRAGMENT_END", R.id.container,
				false, true, true);
	}

	private void zoomAtMyPosition() {
		// Centers on the location the activity reports, at zoom 18, without animation; the camera
		// listener then looks up that spot's address.
		LatLng myLocation = ((MainActivity) getActivity())
				.getLatLng();
		CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
				myLocation.latitude, myLocation.longitude), 18F);
		googleMap.moveCamera(mUpdate);
	}

	@Override
	public void onClick(View v) {
		// The codes 11, 22 and 33 passed to showDialog select passengers, big bags and small bags.
		switch (v.getId()) {
		case R.id.img_location:
			this.goToCurrentLocation();
			break;
		case R.id.img_satelite:
			this.toggleMap();
			break;
		case R.id.txt_search:
			this.showSearchFragment();
			break;
		case R.id.lyt_passengers:
			this.showDialog(11);
			break;
		case R.id.lyt_small_bags:
			this.showDialog(33);
			break;
		case R.id.lyt_big_bags:
			this.showDialog(22);
			break;
		case R.id.lyt_date:
			this.showDateDialog();
			break;

		case R.id.btn_next:
			// When offline or before any place is known, the tap is ignored with no message.
			if (Utils.isConnected(getActivity()) && selectedPlace != null)
				this.showConfirmationFragment();
			break;

		// The two airplane views and the flight label all just show or hide the flight-number
		// panel.
		case R.id.aero:
			toggle();
			break;

		case R.id.aero2:
			toggle();
			break;
		case R.id.txt_num_vol:
			this.toggle();
			break;

		case R.id.txt_okey:
			// Hides the keyboard, copies the typed flight into the label, then collapses the
			// panel.
			Utils.hideKeyboard(getActivity());
			txtNumber.setText(editVol.getEditableText().toString());
			this.toggle();
			break;
		}
	}

	private void toggleMap() {
		// The satellite icon mirrors the current map type: the active icon means satellite is on.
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

	/**
	 * Lets other code restore previous choices; it writes to the widgets, so it only works after
	 * init has run.
	 */
	public void setVariables(int passengers, int bags, int smallBags, Date date) {
		valueBags = bags;
		txtBags.setText(String.valueOf(bags));
		valueSmallBags = smallBags;
		txtSmallBags.setText(String.valueOf(smallBags));
		valuePassengers = passengers;
		txtPassengers.setText(String.valueOf(passengers));
		populateDate(date);
	}

	private void goToCurrentLocation() {
		// Unlike the first zoom, this animates and stops at zoom 16.
		LatLng myLocation = ((MainActivity) getActivity())
				.getLatLng();
		CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
				myLocation.latitude, myLocation.longitude), 16F);
		googleMap.animateCamera(mUpdate);
	}

	private void showSearchFragment() {
		SearchFragment mFragment = new SearchFragment();
		Bundle mBundle = new Bundle();
		// The source tag tells the search screen which fragment opened it; the coordinates are the
		// last camera target.
		mBundle.putString("source", "FRAGMENT_TO_TERMINAL");
		mBundle.putDouble("latitude", latitude);
		mBundle.putDouble("longitude", longitude);
		mFragment.setArguments(mBundle);
		FragmentsManager
				.switchContentAnim(getActivity(), mFragment,
						mFragment.getClass().toString()
								+ "FRAGMENT_TO_TERMINAL", R.id.container, false,
						true, true);
	}

	/**
	 * Moving the camera here fires the camera listener, so a reverse lookup starts at once and, if
	 * it returns a place, replaces the one set here with its result.
	 */
	public void setPlace(Place place) {
		selectedPlace = place;
		txtSearch.setText(selectedPlace.getAddress());
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				selectedPlace.getLatLng(), 18F));
	}

	private void toggle() {
		// Flips the flight-number panel between visible and gone.
		if (layout.getVisibility() == View.VISIBLE) {
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stores the date and shows it with the device's default time zone and locale, e.g. 9:05 in
	 * the morning shows as "09:05" because HH and mm zero-pad.
	 */
	private void populateDate(Date date) {
		this.date = date;
		txtDay.setText(new SimpleDateFormat("dd/MM/yyyy").format(date));
		txtHour.setText(new SimpleDateFormat("HH:mm").format(date));
	}

	/**
	 * Defaults are the current time, one passenger and no bags; the current time is not checked
	 * against the earliest booking time here, only in the date dialog.
	 */
	public void setup() {
		populateDate(new Date());
		valuePassengers = 1;
		valueBags = 0;
		valueSmallBags = 0;
	}

	/**
	 * Clamps the edited day to maxDays for the edited year and month, e.g. day 31 becomes the
	 * month's last day after switching to a shorter month. The day wheels wrap against maxDays as
	 * last set here or when the dialog opened.
	 */
	private void adaptDay(MyTextView txtDay) {
		// Recomputed on every year or month change, since the day wheels read this field.
		maxDays = Utils.maxDays(currentYear, currentMonth);

		if (currentDay > maxDays) {
			currentDay = maxDays;
		}
		txtDay.setText(String.valueOf(currentDay));
	}

	/**
	 * The wheels edit the shared current* fields; date changes only when OK accepts the composed
	 * value.
	 */
	private void showDateDialog() {
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_date_);

				final MyTextView txtYear = (MyTextView) findViewById(R.id.txt_year);
				final MyTextView txtMonth = (MyTextView) findViewById(R.id.txt_month);
				final MyTextView txtDay = (MyTextView) findViewById(R.id.txt_day);
				final MyTextView txtHour = (MyTextView) findViewById(R.id.txt_hour);
				final MyTextView txtMinute = (MyTextView) findViewById(R.id.txt_minute);

				// Falls back to the earliest allowed time if no date has been set.
				if (date == null) {
					date = getEarliestBookingDate();
				}

				final String[] months = getResources().getStringArray(
						R.array.months);
				// calendar stays at the date the dialog opened with and acts as the lower bound
				// for the year, month and day wheels.
				final Calendar calendar = Calendar.getInstance();

				calendar.setTime(date);
				currentYear = calendar.get(Calendar.YEAR);
				currentMonth = calendar.get(Calendar.MONTH);
				currentDay = calendar.get(Calendar.DAY_OF_MONTH);

				currentHour = calendar.get(Calendar.HOUR_OF_DAY);
				currentMinutes = calendar.get(Calendar.MINUTE);
				// Seeds the day ceiling for the opening month before any wheel is touched.
				maxDays = Utils.maxDays(currentYear, currentMonth);

				txtYear.setText(String.valueOf(currentYear));
				txtMonth.setText(months[currentMonth]);
				txtDay.setText(String.valueOf(currentDay));

				txtHour.setText(String.valueOf(currentHour) + " H");
				txtMinute.setText(String.valueOf(currentMinutes) + " M");

				findViewById(R.id.btn_ok).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The composed time must be strictly after the earliest booking
								// time; otherwise a toast is shown and the dialog stays open.
								Date selectedDate = Utils.composingDate(
										currentYear, currentMonth, currentDay,
										currentHour, currentMinutes);
								if (selectedDate.after(getEarliestBookingDate())) {
									populateDate(selectedDate);
									mDialog.dismiss();
								} else {
									Utils.showToast(
											getActivity(),
											getString(R.string.msg_wrong_date));
								}
							}
						});

				// / WHEEL HOURS
				findViewById(R.id.img_down_hour).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Hours wrap within 0..23, so going down from 0 gives 23.
								currentHour -= 1;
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
								currentHour += 1;
								if (currentHour > 23) {
									currentHour = 0;
								}
								txtHour.setText(String.valueOf(currentHour)
										+ " H");
							}
						});

				// / WHEEL MINUTES
				findViewById(R.id.img_down_minute).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Minutes wrap within 0..59 the same way, without carrying into
								// the hour.
								currentMinutes -= 1;
								if (currentMinutes < 0) {
									currentMinutes = 59;
								}
								txtMinute.setText(String.valueOf(currentMinutes)
										+ " M");
							}
						});

				findViewById(R.id.img_up_minute).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								currentMinutes += 1;
								if (currentMinutes > 59) {
									currentMinutes = 0;
								}
								txtMinute.setText(String.valueOf(currentMinutes)
										+ " M");
							}
						});

				// / WHEEL YEAR
				findViewById(R.id.img_down_year).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The year cannot go below the opening year, but has no upper
								// bound; adaptDay then re-clamps the day for the new year.
								currentYear -= 1;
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
								currentYear += 1;
								adaptDay(txtDay);
								txtYear.setText(String.valueOf(currentYear));
							}
						});

				// / WHEEL MONTH
				findViewById(R.id.img_down_month).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Within the opening year the month cannot go before the opening
								// month: opened at month index 5, a down press gives 4, which is
								// reset to 5.
								currentMonth -= 1;
								if (calendar.get(Calendar.YEAR) == currentYear) {
									if (calendar.get(Calendar.MONTH) > currentMonth) {
										currentMonth = calendar
												.get(Calendar.MONTH);
									}
								}

								// In a later year, going down from index 0 wraps to the last month
								// without changing the year.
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
								// Going up past the last month wraps to index 0 without advancing
								// the year.
								currentMonth += 1;
								if (currentMonth >= months.length) {
									currentMonth = 0;
								}
								adaptDay(txtDay);
								txtMonth.setText(months[currentMonth]);
							}
						});

				// / WHEEL DAY
				findViewById(R.id.img_down_day).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The floor at the opening day applies only in the opening year
								// and month: opened on day 10, going down from 10 gives 9, which
								// is reset to 10.
								currentDay -= 1;
								if (calendar.get(Calendar.DAY_OF_MONTH) > currentDay) {
									if (calendar.get(Calendar.YEAR) == currentYear) {
										if (calendar.get(Calendar.MONTH) == currentMonth) {
											currentDay = calendar
													.get(Calendar.DAY_OF_MONTH);
										}
									}
								}

								// Elsewhere, going down from day 1 wraps to maxDays.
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
								// Days above maxDays wrap to 1 without changing the month.
								currentDay += 1;
								if (currentDay > maxDays) {
									currentDay = 1;
								}
								txtDay.setText(String.valueOf(currentDay));
							}
						});
			}
		};
		// Cancelling with back discards the wheel edits, since only OK calls populateDate.
		mDialog.setCancelable(true);
		mDialog.show();
	}

	/**
	 * option picks the counter to edit: 11 passengers, 22 big bags, 33 small bags.
	 */
	private void showDialog(final int option) {
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_value_plus_minus);

				final MyTextView txt = (MyTextView) findViewById(R.id.txt_message);
				final TextView value = (TextView) findViewById(R.id.txt_value);
				// valueDialog is reset first, then seeded from the counter that option selects.
				valueDialog = 0;
				switch (option) {
				case 33:
					valueDialog = valueSmallBags;
					value.setText(String.valueOf(valueSmallBags));
					txt.setText(getString(R.string.frag_aero_txt_small_bags));
					break;
				case 22:
					valueDialog = valueBags;
					value.setText(String.valueOf(valueBags));
					txt.setText(getString(R.string.frag_aero_txt_bags));
					break;
				case 11:
					valueDialog = valuePassengers;
					value.setText(String.valueOf(valuePassengers));
					txt.setText(getString(R.string.frag_aero_txt_passengers));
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
								// The floor is 1 for passengers and 0 for bags, with no upper
								// limit: one passenger minus one gives 0, which is raised back to
								// 1.
								valueDialog--;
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
								// Only OK copies the working value into the field and its label;
								// dismissing any other way leaves the counter unchanged.
								switch (option) {
								case 33:
									valueSmallBags = valueDialog;
									txtSmallBags.setText(String
											.valueOf(valueDialog));
									break;
								case 22:
									valueBags = valueDialog;
									txtBags.setText(String.valueOf(valueDialog));
									break;
								case 11:
									valuePassengers = valueDialog;
									txtPassengers.setText(String
											.valueOf(valueDialog));
									break;
								default:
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
	 * Computed fresh on each call, so the limit moves forward while the dialog is open.
	 */
	private Date getEarliestBookingDate() {
		return Utils.addHoursToDate(new Date(), 4);
	}

	/**
	 * Reverse-geocodes one map position off the UI thread; results reach the fragment only through
	 * onPostExecute.
	 */
	private class LookForAdress extends AsyncTask<Void, Void, Place> {
		LatLng location;

		/**
		 * Runs on the calling UI thread, so the progress bar shows before the background work
		 * starts; onPostExecute, or onCancelled when no newer lookup runs, hides it again.
		 */
		public LookForAdress(LatLng location) {
			this.location = location;
			setProgression(true);
		}

		@Override
		protected Place doInBackground(Void... params) {
			// Runs on a background thread and asks Services for the place at the stored
			// coordinates.
			return Services.getAdress(getActivity(), location.latitude,
					location.longitude);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.d("onCancelled");
			// A newer lookup started in its place keeps the progress bar.
			if (adressTask == null) {
				setProgression(false);
			}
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

	/**
	 * A task cancelled here never reaches onPostExecute; its onCancelled hides the progress bar
	 * only if no newer lookup has replaced it.
	 */
	private void stopingTask() {
		if (adressTask != null) {
			adressTask.cancel(true);
			adressTask = null;
		}
	}

	/**
	 * Shows the search spinner while a lookup runs and removes it from the layout otherwise.
	 */
	private void setProgression(boolean prog) {
		progressSearch.setVisibility(prog ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A dialog left showing would outlive the view it edits, so it is closed here.
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		// Clearing the shared reference means the next onCreateView has no old view to detach.
		view = null;
		FragmentManager fm = getChildFragmentManager();
		Fragment fragment = (fm.findFragmentById(R.id.map_to_terminal));
		// The nested map fragment is removed only when it is resumed.
		if (fragment.isResumed()) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}
	}
}
