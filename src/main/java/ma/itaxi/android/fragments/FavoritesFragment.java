/*
 * Shows a signed-in user's saved places in two forms: four fixed slots (home, work, gym, school)
 * whose texts are filled in place, and any number of custom favorites, each drawn as an inflated
 * row followed by a one-pixel divider. Once the view exists, a background task fetches the list
 * from the server, and populateFavorites routes each entry to a slot or a row by its type string.
 * Public methods let callers change the shared favorites list and then call populateFavorites() to
 * redraw it. Add and edit actions first require a stored user, and deleting goes through a
 * confirmation dialog and a server call before the row is removed.
 */
package ma.itaxi.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.RegistrationActivity;
import ma.itaxi.android.beans.Favorite;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.FragmentsManager;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.PreferencesManager;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyTextView;

public class FavoritesFragment extends Fragment implements OnClickListener {

	private LinearLayout layoutFavorites;
	/**
	 * Kept from onCreateView so inflateView can build custom rows later, long after the view was
	 * created.
	 */
	private LayoutInflater inflater;

	private MyTextView txtHome;
	private MyTextView txtWork;
	private MyTextView txtGym;
	private MyTextView txtSchool;

	/**
	 * Set only by inflateStaticView; each stays null until a favorite of that type arrives, and
	 * while it is null the matching edit icon does nothing.
	 */
	private Favorite favoriteHome;
	private Favorite favoriteWork;
	private Favorite favoriteGym;
	private Favorite favoriteSchool;

	private ImageView imgAdd;

	/**
	 * List behind the custom rows and fixed slots; populateFavorites(items) replaces it wholesale,
	 * and the add and update methods change it in place.
	 */
	private ArrayList<Favorite> favorites;
	private Dialog mDialog;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view
	 * .LayoutInflater, android.view.ViewGroup , android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;

		return inflater.inflate(R.layout.fragment_favorites, container, false);
	}

	/**
	 * Must run before any populate call, because it resolves layoutFavorites and imgAdd; it also
	 * resets favorites to an empty list.
	 */
	private void init(View view) {
		layoutFavorites = (LinearLayout) view
				.findViewById(R.id.lyt_favorites);

		// static
		txtHome = (MyTextView) view.findViewById(R.id.txt_fav_home_value);
		txtWork = (MyTextView) view.findViewById(R.id.txt_fav_work_value);
		txtGym = (MyTextView) view.findViewById(R.id.txt_fav_sport_value);
		txtSchool = (MyTextView) view.findViewById(R.id.txt_fav_school_value);
		imgAdd = (ImageView) view.findViewById(R.id.img_plus);
		imgAdd.setOnClickListener(this);
		// The edit icons and the slot title texts all share this fragment as listener, and onClick
		// tells them apart by view id.
		view.findViewById(R.id.img_edit_home).setOnClickListener(this);
		view.findViewById(R.id.img_edit_school).setOnClickListener(this);
		view.findViewById(R.id.img_edit_sport).setOnClickListener(this);
		view.findViewById(R.id.img_edit_work).setOnClickListener(this);
		view.findViewById(R.id.txt_fav_home).setOnClickListener(this);
		view.findViewById(R.id.txt_fav_school).setOnClickListener(this);
		view.findViewById(R.id.txt_fav_sport).setOnClickListener(this);
		view.findViewById(R.id.txt_fav_work).setOnClickListener(this);
		// Starts empty rather than null, so addFavorite and the update methods work even before
		// the server reply arrives.
		favorites = new ArrayList<Favorite>();

	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.app.Fragment#onViewCreated(android.view.View,
	 * android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		init(view);
		User user = User.getStoredUser(getActivity());
		// The fetch runs only for a stored user; without one, the fixed slots keep their layout
		// defaults and no custom rows appear.
		if (isAdded() && user != null) {
			 // The thread-pool executor lets this task run alongside other AsyncTasks instead of
			 // queuing behind them on the default serial executor.
			 new FavoritesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void populateLocalFavorites() {

		// Reads favorites cached under this shared-preferences key; when nothing is stored, the
		// screen is left as it is.
		String response = PreferencesManager.readStringFromSharedPreferences(
				getActivity(), "TAXI_SP_FAVORITES");
		if (response != null) {
			populateFavorites(Favorite.parseLocalFavorites(response));
		}

	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(getActivity()!= null){
			((MainActivity) getActivity()).setTitle(getString(R.string.title_favorits));
			((MainActivity) getActivity()).showLeftIcon(R.drawable.retour);
			((MainActivity) getActivity()).showRightIcon(R.drawable.add_header);
		}

	}

	/**
	 * Returns whether a user is stored, and as a side effect opens RegistrationActivity when none
	 * is, so callers just skip their action on false.
	 */
	private boolean isConnected() {
		boolean connected = false;
		if (User.getStoredUser(getActivity()) != null)
			connected = true;
		if (!connected)
			startActivity(new Intent(getActivity(),RegistrationActivity.class));
		
		return connected;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android .view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_plus:
			if(isConnected())
			showAddFavoriteFragment();
			break;
		case R.id.img_edit_home:
			if(isConnected()){
			if (favoriteHome != null)
				showAddFavoriteFragmentForUpdate(favoriteHome, 33);}
			break;
		case R.id.img_edit_work:
			if(isConnected()){
			if (favoriteWork != null)
				showAddFavoriteFragmentForUpdate(favoriteWork, 33);
			}
			break;
		case R.id.img_edit_school:
			if(isConnected()){
			if (favoriteSchool != null)
				showAddFavoriteFragmentForUpdate(favoriteSchool, 33);}
			break;
		case R.id.img_edit_sport:
			if(isConnected()){
			if (favoriteGym != null)
				showAddFavoriteFragmentForUpdate(favoriteGym, 33);}
			break;
		}
	}

	private void populateFavorites(ArrayList<Favorite> items) {

		// Only custom rows are cleared here; the fixed slot texts and fields keep their last
		// values if the new list lacks that type.
		layoutFavorites.removeAllViews();
		imgAdd.setVisibility(View.VISIBLE);

		favorites = items;

		if (favorites != null) {
			// Counts fixed-type entries too: with 8 favorites the add button is hidden, and with 7
			// it stays visible.
			if (favorites.size() > 7)
				imgAdd.setVisibility(View.GONE);

			for (Favorite favorite : favorites) {
				// A null or empty type marks a custom favorite that gets its own row; any other
				// type goes to a fixed slot.
				if (favorite.getType() == null || favorite.getType().length() <= 0)
					inflateView(favorite);
				else
					inflateStaticView(favorite);
			}
		}
	}

	/**
	 * Redraws from the current list without replacing it, for use after addFavorite or the update
	 * methods.
	 */
	public void populateFavorites() {

		layoutFavorites.removeAllViews();
		imgAdd.setVisibility(View.VISIBLE);
		if (favorites != null) {
			if (favorites.size() > 7)
				imgAdd.setVisibility(View.GONE);
			for (Favorite favorite : favorites) {
				if (favorite.getType() == null || favorite.getType().length() <= 0)
					inflateView(favorite);
				else
					inflateStaticView(favorite);

			}
		}
	}

	/**
	 * Only changes the list; nothing appears on screen until populateFavorites() is called.
	 */
	public void addFavorite(Favorite favorite) {
		if (favorites != null) {
			favorites.add(favorite);
		}
	}

	/**
	 * Replaces the entry with the same id, or appends when none matches; a replaced entry moves to
	 * the end of the list, so row order changes on redraw.
	 */
	public void updateFavorite(Favorite favorite) {
		if (favorites != null) {
			int index = -1;
			for (int i = 0; i < favorites.size(); i++) {
				if (favorite.getId() == favorites.get(i).getId()) {
					index = i;
					break;
				}
			}
			if (index != -1)
				favorites.remove(index);
			favorites.add(favorite);
		}

	}
	
	public void updateDefaultFavorite(Favorite favorite) {
		if (favorites != null) {
			int index = -1;
			for (int i = 0; i < favorites.size(); i++) {
				// Entries without a type are skipped. The incoming favorite's type must be
				// non-null, because equals is called on it for every typed entry.
				if (favorites.get(i).getType()!= null && favorites.get(i).getType().length() > 0)
			
				if (favorite.getType().equals(favorites.get(i).getType())) {
					index = i;
					break;
				}
			}
			if (index != -1)
				favorites.remove(index);
			// The new default favorite is appended whether or not an old one with that type was
			// found and removed.
			favorites.add(favorite);
		}

	}

	private void inflateStaticView(Favorite mFavorite) {

		// Types are matched exactly and case-sensitively; any other non-empty type fills no slot
		// and gets no row.
		if (mFavorite.getType().equals("gym")) {
			txtGym.setText(mFavorite.getAdress());
			favoriteGym = mFavorite;
		} else if (mFavorite.getType().equals("home")) {
			txtHome.setText(mFavorite.getAdress());
			favoriteHome = mFavorite;
		} else if (mFavorite.getType().equals("school")) {
			txtSchool.setText(mFavorite.getAdress());
			favoriteSchool = mFavorite;
		} else if (mFavorite.getType().equals("work")) {
			txtWork.setText(mFavorite.getAdress());
			favoriteWork = mFavorite;
		}

	}

	public void inflateView(final Favorite mFavorite) {

		// Inflated without a parent and attached below with addView, together with its divider.
		final View mView = inflater.inflate(R.layout.view_favorites, null);

		MyTextView txtTitle = (MyTextView) mView
				.findViewById(R.id.txt_fav_key);
		MyTextView txtAdress = (MyTextView) mView
				.findViewById(R.id.txt_fav_value);

		txtTitle.setText(mFavorite.getName());
		txtAdress.setText(mFavorite.getAdress());
		Log.e("lat : "+mFavorite.getLatitude()+" / lng : "+mFavorite.getLongitude());	

		mView.findViewById(R.id.img_delete).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showDeleteDialog(mFavorite, mView);
					}
				});

		mView.findViewById(R.id.img_edit).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Custom rows open the edit screen with action 22, unlike the fixed slots.
						showAddFavoriteFragmentForUpdate(mFavorite, 22);
					}
				});

		// A divider always follows each row, and DeleteFavoriteTask relies on it sitting at the
		// row's index plus one.
		View divider = new View(getActivity());
		divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
		divider.setBackgroundColor(Color.parseColor("#e5e5e5"));
		layoutFavorites.addView(mView);
		layoutFavorites.addView(divider);
	}

	private void showAddFavoriteFragment() {

		((MainActivity) MainActivity.main).showAddFavoriteFragment();
	}

	private void showAddFavoriteFragmentForUpdate(final Favorite mFavorite,final int action) {
		
		AddFavoriteFragment mFragment = new AddFavoriteFragment();
		Bundle mBundle = new Bundle();
		// The favorite travels in the arguments as a Serializable, together with the action code
		// read by AddFavoriteFragment.
		mBundle.putSerializable("favorite", mFavorite);
		mBundle.putInt("action", action);
		mFragment.setArguments(mBundle);

		FragmentsManager.switchContentAnim(getActivity(),mFragment, mFragment.getClass().toString(),
				R.id.container, false, true, true);

	}

	private void showDeleteDialog(final Favorite favorite, final View mView) {
		// Any dialog already showing is closed first, so only one confirmation is open at a time.
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();

		mDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_ask);

				MyTextView txtMessage = (MyTextView) findViewById(R.id.txt_message);

				// The message is formatted with the favorite's name.
				txtMessage.setText(getString(R.string.frag_fav_msg_delete,
						favorite.getName()));

				findViewById(R.id.btn_yes).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The dialog is dismissed before the delete task starts, so its
								// progress loader is not hidden behind it.
								mDialog.dismiss();
								new DeleteFavoriteTask(favorite, mView)
										.execute();
							}
						});

				findViewById(R.id.btn_no).setOnClickListener(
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

	private class FavoritesTask extends
			AsyncTask<Void, Void, ArrayList<Favorite>> {

		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			// Built on the UI thread before the fetch and dismissed in onPostExecute, even when
			// the fragment has already left.
			progress = Utils.getLoader(FavoritesFragment.this.getActivity(),
					getString(R.string.frag_fav_msg_loading));

		}

		@Override
		protected ArrayList<Favorite> doInBackground(Void... params) {
			User mUser = User
					.getStoredUser(FavoritesFragment.this.getActivity());
			if (mUser != null) {
				return Services.myFavorites(FavoritesFragment.this
						.getActivity(), mUser);
			}

			// A missing user gives null, and onPostExecute shows the same error toast for that as
			// for a failed fetch.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Favorite> results) {

			progress.dismiss();
			// The reply can arrive after the fragment has left; views and activity are touched only
			// while added.
			if (!isAdded())
				return;

			if (results != null) {
				populateFavorites(results);
			} else
				Utils.showToast(FavoritesFragment.this.getActivity(),
						getString(R.string.msg_error_global));
		}
	}

	private class DeleteFavoriteTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog progress;
		Favorite favorite;
		View mView;

		/**
		 * The loader is built in the constructor, so the task must be created on the UI thread.
		 */
		public DeleteFavoriteTask(final Favorite favorite, View mView) {
			this.mView = mView;
			this.favorite = favorite;
			progress = Utils.getLoader(FavoritesFragment.this.getActivity(),
					getString(R.string.frag_add_fav_msg_delete));

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			User mUser = User
					.getStoredUser(FavoritesFragment.this.getActivity());
			if (mUser != null)
				return Services.deleteCustomFavorite(FavoritesFragment.this
						.getActivity(), mUser, favorite);

			// Null, like false, leads to the error toast and leaves the row in place.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			progress.dismiss();
			if (!isAdded())
				return;
			if (result != null && result) {
				// On success the favorite is removed from the list by equals, and its row and the
				// divider added after it are removed from the layout.
				favorites.remove(favorite);
				// The divider is removed first, while the row's index is still valid: with the row
				// at index 4 and its divider at 5, child 5 is removed, and then the row.
				layoutFavorites.removeViewAt(layoutFavorites.indexOfChild(mView) + 1);
				layoutFavorites.removeView(mView);

				Utils.showToast(FavoritesFragment.this.getActivity(),
						getString(R.string.msg_succes_global));
			} else
				Utils.showToast(FavoritesFragment.this.getActivity(),
						getString(R.string.msg_error_global));

		}
	}

	// remove this fragment
	private void removeFragment() {
		// Needs the fragment to be attached, since it goes through getActivity() for the fragment
		// manager.
		getActivity().getSupportFragmentManager().beginTransaction()
				.remove(this).commit();
	}

}
