/*
 * Lets the user add or edit a favorite place by panning a map or picking a place through a search
 * screen. Each camera move cancels any pending reverse-geocode lookup and starts a new one, whose
 * result becomes selectedPlace and fills the address line. The "action" argument chooses which of
 * three server tasks the validate button starts. Each task sends the favorite, refreshes the
 * user's favorite list, and on an "ok" reply notifies MainActivity and navigates back. Map
 * listener, click handler and task callbacks share selectedPlace, the camera coordinates and
 * adressTask.
 */
package ma.itaxi.android.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.beans.Favorite;
import ma.itaxi.android.beans.Place;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.FragmentsManager;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyEditText;
import ma.itaxi.android.views.MyTextView;

import org.json.JSONObject;

public class AddFavoriteFragment extends Fragment implements View.OnClickListener {

	private GoogleMap googleMap;
	private MyEditText editTitle;
	private ImageView imgSatelite;
	private ImageView imgLocation;
	/**
	 * Read once in onCreateView; only 11, 22 and 33 start a task on validate.
	 */
	private int action;
	/**
	 * Set by the latest finished address lookup or by setPlace; validate refuses to send anything
	 * while it is null.
	 */
	private Place selectedPlace;
	private ProgressBar progressSearch;
	private MyTextView txtSearch;
	private Favorite favorite;
	/**
	 * Last camera target (0.0 until the first camera change), handed to the search screen as its
	 * starting point.
	 */
	private double latitude;
	private double longitude;

	/**
	 * Only the newest lookup is kept here so it can be cancelled when the camera moves again.
	 */
	private LookForAdress adressTask;

	/**
	 * Taken from MainActivity's static field; AddCustomFavoriteTask uses it to navigate back.
	 */
	private MainActivity main;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(getArguments() != null){
			if(getArguments().containsKey("favorite")){
				favorite = (Favorite) getArguments().get("favorite");
			}
		}
		// Arguments are dereferenced here without a check; a missing "action" key reads as 0, for
		// which validate starts no task.
		action = getArguments().getInt("action");
		return inflater.inflate(R.layout.fragment_add_favorit, container,false);
	}

	private void init(View v){
		main = (MainActivity) MainActivity.main;
		// The map is a child fragment of this layout, so it is looked up here, after the view
		// exists, rather than in onCreateView.
		googleMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fav)).getMap();

		editTitle = (MyEditText) v.findViewById(R.id.edit_title);
		progressSearch = (ProgressBar) v.findViewById(R.id.progress_search);

		txtSearch = (MyTextView) v.findViewById(R.id.txt_search);
		imgSatelite = (ImageView) v.findViewById(R.id.img_satelite);
		imgLocation = (ImageView) v.findViewById(R.id.img_location);
		v.findViewById(R.id.btn_validate).setOnClickListener(this);
		v.findViewById(R.id.txt_search).setOnClickListener(this);
		imgSatelite.setOnClickListener(this);
		imgLocation.setOnClickListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		init(view);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		// Every camera change, including each step of a drag, replaces the running lookup, so only
		// the address of the final position reaches selectedPlace.
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				Log.e("lat : " + position.target.latitude + " / lng : " + position.target.longitude);
				latitude = position.target.latitude;
				longitude = position.target.longitude;
				stopingTask();
				adressTask = new LookForAdress(position.target);
				adressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		// Runs after the listener is set so that the initial camera move also triggers an address
		// lookup.
		setupPosition();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(getActivity() != null){
			((MainActivity)getActivity()).setTitle(getString(R.string.title_favorits));
			((MainActivity) getActivity()).showLeftIcon(R.drawable.retour);
			((MainActivity) getActivity()).showRightIcon(0);
		}
	}

	/**
	 * Editing centers on the stored point at zoom 18 and shows the stored address and name. A
	 * non-empty type marks a default favorite, whose title field is locked. A new favorite starts
	 * at the activity's current location instead.
	 */
	private void setupPosition(){
		if(favorite != null) {
			LatLng latLng = favorite.getLatLng();
			if (latLng != null) {
				Log.e("fav not null");
				CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 18);
				googleMap.moveCamera(mUpdate);
				googleMap.animateCamera(mUpdate);
			}
			txtSearch.setText(favorite.getAdress());
			Log.e("fav : " + favorite.getAdress());
			editTitle.setText(translate(favorite.getName()));
			if(favorite.getType() != null && favorite.getType().length() > 0){
				editTitle.setEnabled(false);
			}
		}else {
			LatLng myPosition = ((MainActivity) getActivity()).getLatLng();
			CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(myPosition.latitude, myPosition.longitude), 18);
			googleMap.moveCamera(mUpdate);
		}
	}

	/**
	 * Maps the four default keys to localized labels, e.g. "gym" becomes the frag_fav_sport
	 * string; any other name, such as a user's own title, is returned unchanged.
	 */
	private String translate(String name) {
		int resId = 0;
		if(name.equals("home")){
			resId = R.string.frag_fav_home;
		}
		if(name.equals("work")){
			resId = R.string.frag_fav_work;
		}
		if(name.equals("gym")){
			resId = R.string.frag_fav_sport;
		}
		if(name.equals("school")){
			resId = R.string.frag_fav_school;
		}
		// custom names have no translation
		if(resId == 0){
			return name;
		}
		return getString(resId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.img_satelite:{
				toggleMap();
			}break;
			case R.id.img_location:{
				goToCurrentLocation();
			}break;
			case R.id.txt_search:{
				startSearchFragment();
			}break;
			case R.id.btn_validate:{
				// The title is checked first; only then is a selected place required.
				if(Utils.validateEdit(editTitle)){
					if(selectedPlace != null) {
						// 11: add custom, 22: update custom, 33: update default favorite
						switch (action) {
							case 11: {
								new AddCustomFavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}break;
							case 22: {
								new UpdateCustomFavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}break;
							case 33: {
								new UpdateDefaultFavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}break;
						}
					}else{
						Utils.showToast(getActivity(), getString(R.string.frag_add_fav_msg_select_spot));
					}
				}
			}break;
		}
	}

	/**
	 * The icon is set to match the mode being switched to: active for satellite, normal otherwise.
	 */
	private void toggleMap() {
		if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
			imgSatelite.setImageDrawable(getResources().getDrawable(R.drawable.satelite_normal));
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else {
			imgSatelite.setImageDrawable(getResources().getDrawable(R.drawable.satelite_active));
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
	}

	private void goToCurrentLocation() {
		LatLng myPosition = ((MainActivity) getActivity()).getLatLng();
		// Animates to the user's position at zoom 16, a wider view than the 18 used when a
		// favorite or searched place is shown.
		CameraUpdate mUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(myPosition.latitude, myPosition.longitude), 16);
		googleMap.animateCamera(mUpdate);
	}

	/**
	 * The search screen is tagged with "source" = "favorit" and given the current camera target as
	 * coordinates.
	 */
	private void startSearchFragment(){
		SearchFragment mFragment = new SearchFragment();
		Bundle mBundle = new Bundle();
		mBundle.putString("source", "favorit");
		mBundle.putDouble("latitude", latitude);
		mBundle.putDouble("longitude", longitude);
		mFragment.setArguments(mBundle);
		FragmentsManager.switchContentAnim(getActivity(),
				mFragment,
				mFragment.getClass().toString() + "FRAGMENT_FAVORITS",
				R.id.container, false, true, true);
	}

	private void setProgression(boolean prog){
		progressSearch.setVisibility(prog ? View.VISIBLE : View.GONE);
	}

	/**
	 * Moving the camera fires onCameraChange, so a reverse-geocode lookup starts and, when it
	 * returns, replaces this place with the address found at the same point.
	 */
	public void setPlace(Place detail){
		Log.e("here");
		selectedPlace = detail;
		txtSearch.setText(selectedPlace.getAddress());
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedPlace.getLatLng(), 18));
	}

	@Override
	public void onDestroyView() {
		// The nested map fragment is removed through the activity's manager, and only when it is
		// resumed, before the view goes away.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment fragment = (fm.findFragmentById(R.id.map_fav));
		if (fragment != null && fragment.isResumed()) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}
		super.onDestroyView();
	}

	/**
	 * onPreExecute builds the favorite from the title and place on the UI thread; doInBackground
	 * sends it and then reloads the favorite list.
	 */
	private class AddCustomFavoriteTask extends AsyncTask<Void, Void, JSONObject> {

		ProgressDialog progress;
		/**
		 * Shadows the fragment's favorite field; it holds the new favorite being sent.
		 */
		Favorite favorite;

		@Override
		protected void onPreExecute() {
			String favName = editTitle.getEditableText().toString();
			favorite = Favorite.generateFavorite(favName, selectedPlace);
			progress = Utils.getLoader(getActivity(), getString(R.string.frag_add_fav_msg_add));
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			User mUser = User.getStoredUser(getActivity());
			if(mUser != null){
				JSONObject addCustomFav = Services.addCustomFavorite(getActivity(), mUser, favorite);
				// The reload result is discarded; the add reply alone decides success.
				Services.myFavorites(getActivity(), mUser);
				return addCustomFav;
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			progress.dismiss();
			// The reply can arrive after the fragment has left; the activity is used only while
			// added.
			if(!isAdded())
				return;
			if(result != null){
				try {
					// Success needs "ok" present and true; the server's "favoriteId" is then
					// stored on the favorite before MainActivity is notified. A JSON error is only
					// printed, with no toast.
					if(result.has("ok") && result.getBoolean("ok")){
						favorite.setId(result.getInt("favoriteId"));
						((MainActivity) getActivity()).notifyFavorite(action, favorite);
						Utils.showToast(getActivity(), getString(R.string.msg_succes_global));
						main.onBackPressed();
					}else{
						Utils.showToast(getActivity(), getString(R.string.msg_error_global));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Utils.showToast(getActivity(), getString(R.string.msg_error_global));
			}
		}
	}

	private class UpdateCustomFavoriteTask extends AsyncTask<Void, Void, JSONObject> {

		ProgressDialog progress;
		Favorite favorite;

		@Override
		protected void onPreExecute() {
			String favName = editTitle.getEditableText().toString();
			// Applies the edited title and the selected place to the favorite being edited.
			favorite = Favorite.updateFavorite(AddFavoriteFragment.this.favorite, favName, selectedPlace);
			progress = Utils.getLoader(getActivity(), getString(R.string.frag_add_fav_msg_update));
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			User mUser = User.getStoredUser(getActivity());
			if(mUser != null){
				JSONObject response = Services.updateCustomFavorite(getActivity(), mUser, favorite);
				Services.myFavorites(getActivity(), mUser);
				return response;
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			progress.dismiss();
			if(!isAdded())
				return;
			if(result != null){
				try {
					// A reply without "ok", or with "ok" false, falls through to the error toast
					// below.
					if(result.has("ok")){
						if(result.getBoolean("ok")){
							((MainActivity) getActivity()).notifyFavorite(action, favorite);
							Utils.showToast(getActivity(), getString(R.string.msg_succes_global));
							getActivity().onBackPressed();
							return;
						}
					}
					Utils.showToast(getActivity(), getString(R.string.msg_error_global));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Utils.showToast(getActivity(), getString(R.string.msg_error_global));
			}
		}
	}

	private class UpdateDefaultFavoriteTask extends AsyncTask<Void, Void, JSONObject> {

		ProgressDialog progress;
		Favorite favorite;

		@Override
		protected void onPreExecute() {
			// The locked title field shows the translated label, so the favorite keeps its own name
			// (its key, such as "home").
			String oldTitle = AddFavoriteFragment.this.favorite.getName();
			favorite = Favorite.updateFavorite(AddFavoriteFragment.this.favorite, oldTitle, selectedPlace);
			progress = Utils.getLoader(getActivity(), getString(R.string.frag_add_fav_msg_update));
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			User mUser = User.getStoredUser(getActivity());
			if(mUser != null){
				JSONObject response = Services.updateDefaultFavorite(getActivity(), mUser, favorite);
				Services.myFavorites(getActivity(), mUser);
				return response;
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			progress.dismiss();
			if(!isAdded())
				return;
			if(result != null){
				try {
					if(result.has("ok")){
						if(result.getBoolean("ok")){
							((MainActivity) getActivity()).notifyFavorite(action, favorite);
							Utils.showToast(getActivity(), getString(R.string.msg_succes_global));
							getActivity().onBackPressed();
							return;
						}
					}
					Utils.showToast(getActivity(), getString(R.string.msg_error_global));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Utils.showToast(getActivity(), getString(R.string.msg_error_global));
			}
		}
	}

	/**
	 * The constructor runs on the UI thread and shows the spinner; either onCancelled or
	 * onPostExecute hides it again. A null result keeps the previous selectedPlace and address
	 * text.
	 */
	private class LookForAdress extends AsyncTask<Void, Void, Place> {

		LatLng location;

		public LookForAdress(LatLng latLng){
			this.location = latLng;
			setProgression(true);
		}

		@Override
		protected Place doInBackground(Void... params) {
			// location was captured on the UI thread at creation, so the background thread reads
			// no camera state.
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
			if(result != null){
				selectedPlace = result;
				txtSearch.setText(selectedPlace.getAddress());
			}
		}
	}

	/**
	 * After cancel(true), onCancelled runs instead of onPostExecute, so a stale address never
	 * overwrites the selection; clearing the field lets the next camera change start fresh.
	 */
	private void stopingTask(){
		if(adressTask != null){
			adressTask.cancel(true);
			adressTask = null;
		}
	}
}
