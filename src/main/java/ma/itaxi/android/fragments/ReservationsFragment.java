/*
 * Loads the stored user's reservations from the server and lists them in a RecyclerView, or shows
 * an empty-list text when there are none. A load starts in onCreateView when Utils.isConnected is
 * true. Another starts each time a local connectivity broadcast reports a connection while the
 * fragment is resumed. The receiver is registered in onResume and removed in onPause, so
 * broadcasts are handled only between those two calls.
 */
package ma.itaxi.android.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.adapters.ReservationsListAdapter;
import ma.itaxi.android.beans.ReservationTraveler;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;

public class ReservationsFragment extends Fragment implements View.OnClickListener{
	/**
	 * Set to the instance in onCreateView; this class does not otherwise read it.
	 */
	static public Fragment reservationFragment = null;
	private View view;
	private RecyclerView reservationListRV;
	private RecyclerView.Adapter rvAdapter;
	private RecyclerView.LayoutManager rvLayoutManager;
	private TextView txtEmptylist;
	private User user;
	/**
	 * Reads the boolean extra "connectivity"; true starts a fresh load, while false leaves the
	 * list as it is.
	 */
	private BroadcastReceiver ConnectivityBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isConnected = intent.getExtras().getBoolean(
					"connectivity");
			if (isConnected)
				new ReservationsTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		reservationFragment = this;
		view =  inflater.inflate(R.layout.fragment_reservation, container, false);
		// The user is read once here; later loads, including those started by the receiver, reuse
		// it.
		user = User.getStoredUser(getActivity());

		txtEmptylist = (TextView) view.findViewById(R.id.txt_empty_list );
		reservationListRV = (RecyclerView) view.findViewById(R.id.reservation_list);
		// Tells the RecyclerView its size does not depend on the adapter's content, so item
		// changes need no relayout of the view itself.
		reservationListRV.setHasFixedSize(true);
		rvLayoutManager = new LinearLayoutManager(getActivity()
				.getApplicationContext());
		reservationListRV.setLayoutManager(rvLayoutManager);
		// When offline, no load starts here and the list stays empty until a connectivity
		// broadcast arrives while the fragment is resumed.
		if (Utils.isConnected(getActivity())) {
			new ReservationsTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				ConnectivityBroadcastReceiver,
				new IntentFilter("BROAD_CAST_CONNECTIVITY"));

		if (getActivity() != null) {
			((MainActivity) getActivity()).setTitle(getString(R.string.title_reservations));
			((MainActivity) getActivity()).showLeftIcon(R.drawable.retour);
			((MainActivity) getActivity()).showRightIcon(0);
		}
	}

	public void showEmptyText(){
		reservationListRV.setVisibility(View.GONE);
		txtEmptylist.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				ConnectivityBroadcastReceiver);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * A null result leaves the list as it was; an empty one shows the empty-list text. Each load
	 * has its own loader, as a reload can start while the first load runs.
	 */
	private class ReservationsTask extends AsyncTask<Void, Void, List<ReservationTraveler>> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getActivity(),
					getString(R.string.frag_fav_msg_loading));
		}

		@Override
		protected List<ReservationTraveler> doInBackground(Void... params) {
			return Services.getReservationsTraveler(getActivity(),user);
		}

		@Override
		protected void onPostExecute(List<ReservationTraveler> result) {
			progress.dismiss();
			// The reply can arrive after the fragment has left; views and activity are touched only
			// while added.
			if (!isAdded())
				return;
			if (result != null) {
				if (result.size()>0){
					reservationListRV.setVisibility(View.VISIBLE);
					txtEmptylist.setVisibility(View.GONE);
					// A new adapter is built for each non-empty result instead of updating the old
					// one, so the list shows exactly the latest load.
					rvAdapter = new ReservationsListAdapter(result, getActivity());
					reservationListRV.setAdapter(rvAdapter);
				}else
					showEmptyText();
			}
		}
	}
}
