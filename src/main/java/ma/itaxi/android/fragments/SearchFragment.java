/*
 * Search screen that lets the user pick a place from three lists: nearby places, the stored user's
 * place history, and autocomplete results for typed text. The arguments give a source value and
 * optional coordinates, and onViewCreated binds the views and starts the history and nearby loads
 * in parallel. Typing more than two characters cancels the running autocomplete task and starts a
 * new one, tracked in mAutoCompleteTask. Tapping any row hides the keyboard, passes the place and
 * source to MainActivity.notifing and closes the screen through onBackPressed. onDestroyView
 * cancels any pending autocomplete.
 */
package ma.itaxi.android.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.beans.Place;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyEditText;

public class SearchFragment extends Fragment {

	private MyEditText editSearch;
	private ProgressBar progress;
	private ProgressBar progressSearch;
	private ProgressBar progressHistory;
	private LinearLayout historique, places, searchs;

	/**
	 * Kept from onCreateView so the inflate*Views methods can build rows later, which relies on
	 * onCreateView having run first.
	 */
	private LayoutInflater inflater;
	/**
	 * Both stay 0 when the arguments carry no coordinates, and getLocation reads 0 as "not given".
	 */
	private double longitude, latitude;
	/**
	 * Handed back unchanged to MainActivity.notifing with whichever place is chosen.
	 */
	private String source;
	/**
	 * The latest autocomplete task; stopAutoCompleteTask cancels it and sets it back to null.
	 */
	private AutoCompleteTask mAutoCompleteTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;
		// The fragment needs an arguments Bundle; a missing "source" key only leaves source null.
		this.source = getArguments().getString("source");
		// Both keys are required; with only one present both coordinates stay 0.
		if (getArguments().containsKey("latitude")
				&& getArguments().containsKey("longitude")) {
			this.latitude = getArguments().getDouble("latitude");
			this.longitude = getArguments().getDouble("longitude");
		}

		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	/**
	 * Must run before any task finishes, since each onPostExecute uses these fields; onViewCreated
	 * calls it first.
	 */
	private void init(View view) {

		searchs = (LinearLayout) view.findViewById(R.id.lyt_places_search);
		places = (LinearLayout) view.findViewById(R.id.lyt_places_arround);
		historique = (LinearLayout) view
				.findViewById(R.id.lyt_places_historique);
		editSearch = (MyEditText) view.findViewById(R.id.edit_search);
		progress = (ProgressBar) view.findViewById(R.id.progressBar);
		progressSearch = (ProgressBar) view.findViewById(R.id.progress_search);
		progressHistory = (ProgressBar) view
				.findViewById(R.id.progress_history);

		setTextWatcher();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		init(view);
		LatLng location = getLocation();
		if (isAdded()) {
			// The thread pool lets the history and nearby loads run side by side instead of
			// queuing on AsyncTask's serial default executor.
			new PlacesHistoryTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
			new LocationsNearbyTask(location).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// Uses the coordinates passed as arguments, otherwise the activity's current position
	private LatLng getLocation() {
		LatLng location;
		// Both values must be nonzero, so latitude 33.5 with longitude 0 still falls back to the
		// activity's position.
		if (this.latitude != 0 && this.longitude != 0)
			location = new LatLng(this.latitude, this.longitude);
		else
			location = ((MainActivity) getActivity()).getLatLng();
		return location;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			((MainActivity) getActivity()).setTitle(getString(R.string.title_search));
			((MainActivity) getActivity()).showLeftIcon(R.drawable.retour);
			((MainActivity) getActivity()).showRightIcon(0);
		}
	}

	private class LocationsNearbyTask extends
			AsyncTask<Void, Void, ArrayList<Place>> {

		LatLng location;

		public LocationsNearbyTask(LatLng location) {
			this.location = location;
		}

		@Override
		protected ArrayList<Place> doInBackground(Void... param) {
			return Services.getNearbyPlaces(getActivity(), location);
		}

		@Override
		protected void onPostExecute(ArrayList<Place> result) {
			// The spinner is hidden even on failure; a null result leaves the nearby list empty.
			progress.setVisibility(View.GONE);
			if (result != null)
				populateNearbyPlaces(result);
		}

	}

	private class PlacesHistoryTask extends
			AsyncTask<Void, Void, ArrayList<Place>> {

		@Override
		protected ArrayList<Place> doInBackground(Void... param) {
			// With no stored user the task returns null, so the history list stays empty but its
			// spinner is still hidden.
			User user = User.getStoredUser(getActivity());
			if (user != null)
				return Services.getPlacesHistory(getActivity(), user);
			else
				return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Place> result) {
			setProgressionHistory(false);
			if (result != null)
				populateHistoryPlaces(result);
		}

	}

	private void setProgression(boolean prog) {
		progressSearch.setVisibility(prog ? View.VISIBLE : View.GONE);
	}

	private void setProgressionHistory(boolean prog) {
		progressHistory.setVisibility(prog ? View.VISIBLE : View.GONE);
	}

	private void setTextWatcher() {
		this.editSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, int start,
					int before, int count) {

				// A search starts only from three characters on; typing "ab" starts nothing and
				// leaves the earlier task and results as they are.
				if (s.length() > 2) {

					// The older query is cancelled first; a cancelled task gets onCancelled rather
					// than onPostExecute, so its results never reach the list.
					stopAutoCompleteTask();
					LatLng location = ((MainActivity) getActivity())
							.getLatLng();
					// Unlike getLocation, one nonzero coordinate is enough here; only a position
					// of exactly (0, 0) skips the search.
					if (location.latitude != 0 || location.longitude != 0) {
						mAutoCompleteTask = new AutoCompleteTask(location, s
								.toString());
						mAutoCompleteTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private class AutoCompleteTask extends
			AsyncTask<Void, Void, ArrayList<Place>> {

		String input;
		LatLng location;

		public AutoCompleteTask(LatLng location, String input) {
			this.input = input;
			this.location = location;
			// Runs when the task is built in onTextChanged, on the UI thread, so the spinner shows
			// before the background work starts.
			setProgression(true);
		}

		@Override
		protected ArrayList<Place> doInBackground(Void... param) {
			return Services.getPlaces(getActivity(), input, location);
		}

		/**
		 * AsyncTask calls this instead of onPostExecute once cancelled, so the spinner is hidden
		 * here as well, unless a newer search has started and still shows it.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mAutoCompleteTask == null)
				setProgression(false);
			Log.e("onCancelled : " + input);
		}

		@Override
		protected void onPostExecute(ArrayList<Place> result) {
			// An empty list hides the results panel through populatePlaces, while a null result
			// keeps the previous rows on screen.
			setProgression(false);
			if (result != null) {
				populatePlaces(result);
			}
		}
	}

	private void populatePlaces(ArrayList<Place> items) {
		if (items != null) {
			// Zero items hide the panel and the loop below adds nothing, leaving it empty.
			if (items.size() <= 0)
				searchs.setVisibility(View.GONE);
			else
				searchs.setVisibility(View.VISIBLE);
			searchs.removeAllViews();
			for (final Place mPlace : items) {
				inflatePlaceViews(mPlace);
			}
		}
	}

	private void populateNearbyPlaces(ArrayList<Place> items) {
		// Old rows are cleared first so a reload replaces the list instead of appending to it.
		places.removeAllViews();
		for (final Place mPlace : items) {
			inflateNearByViews(mPlace);
		}
	}

	private void populateHistoryPlaces(ArrayList<Place> items) {
		historique.removeAllViews();
		for (final Place mPlace : items) {
			inflateHistoryViews(mPlace);
		}
	}

	private void inflateNearByViews(final Place mPlace) {
		// Inflated with no parent, so the root's layout parameters are not applied; addView at the
		// end attaches the row with default parameters.
		View mView = inflater.inflate(R.layout.view_place, null);
		LinearLayout lytPlace = (LinearLayout) mView
				.findViewById(R.id.lytPlace);
		TextView lblTitle = (TextView) mView.findViewById(R.id.lblTitle);
		TextView lblAddress = (TextView) mView.findViewById(R.id.lblAddress);

		lblTitle.setText(mPlace.getTitle());
		lblAddress.setText(mPlace.getAddress());
		lytPlace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(getActivity());
				((MainActivity) getActivity()).notifing(mPlace, source);
				removeFragment();
			}
		});

		places.addView(mView);
	}

	private void inflateHistoryViews(final Place mPlace) {
		View mView = inflater.inflate(R.layout.view_place, null);
		LinearLayout lytPlace = (LinearLayout) mView
				.findViewById(R.id.lytPlace);
		TextView lblTitle = (TextView) mView.findViewById(R.id.lblTitle);
		TextView lblAddress = (TextView) mView.findViewById(R.id.lblAddress);

		lblTitle.setText(mPlace.getTitle());
		lblAddress.setText(mPlace.getAddress());
		lytPlace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(getActivity());
				((MainActivity) getActivity()).notifing(mPlace, source);
				removeFragment();
			}
		});

		// History rows show only the address; the title is set but hidden.
		lblTitle.setVisibility(View.GONE);
		historique.addView(mView);
	}

	private void inflatePlaceViews(final Place mPlace) {
		View mView = inflater.inflate(R.layout.view_place, null);
		LinearLayout lytPlace = (LinearLayout) mView
				.findViewById(R.id.lytPlace);
		TextView lblTitle = (TextView) mView.findViewById(R.id.lblTitle);
		TextView lblAddress = (TextView) mView.findViewById(R.id.lblAddress);

		lblTitle.setText(mPlace.getTitle());
		lblAddress.setText(mPlace.getAddress());
		lytPlace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(getActivity());
				((MainActivity) getActivity()).notifing(mPlace, source);
				removeFragment();
			}
		});

		searchs.addView(mView);
	}

	private void removeFragment() {
		// Closing goes through the activity's back handling rather than a fragment transaction.
		getActivity().onBackPressed();
	}

	@Override
	public void onDestroyView() {
		// Cancelled before the views are torn down, so no result is delivered to a destroyed
		// layout.
		stopAutoCompleteTask();
		super.onDestroyView();
	}

	private void stopAutoCompleteTask() {
		if (mAutoCompleteTask != null) {
			// cancel(true) may interrupt the worker thread; onCancelled runs later on the UI
			// thread, when this field is already null unless a newer task has been stored.
			mAutoCompleteTask.cancel(true);
			mAutoCompleteTask = null;
		}
	}
}
