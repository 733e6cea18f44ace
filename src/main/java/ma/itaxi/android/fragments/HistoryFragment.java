/*
 * Shows the stored user's reservation history as a vertical list. onCreateView inflates the
 * layout, reads the stored user and, only when Utils.isConnected returns true, starts HistoryTask
 * on the thread pool executor. The task shows a loader, fetches the list with
 * Services.getListHistory off the UI thread, then either attaches a HistoryListAdapter or, for an
 * empty list, hides the list and shows the empty-list message. A null result leaves both views as
 * inflated. onResume sets the title and header icons on the hosting MainActivity.
 */
package ma.itaxi.android.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.adapters.HistoryListAdapter;
import ma.itaxi.android.beans.ReservationTraveler;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;

public class HistoryFragment extends Fragment implements View.OnClickListener {

    private View view;
    private RecyclerView reservationListRV;
    private RecyclerView.Adapter rvAdapter;
    private RecyclerView.LayoutManager rvLayoutManager;
    /**
     * Shared with HistoryTask: onPreExecute creates it and onPostExecute dismisses it.
     */
    ProgressDialog progress;
    private User user;
    private TextView txtEmptylist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_reservation, container, false);
        user = User.getStoredUser(getActivity());
        txtEmptylist = (TextView) view.findViewById(R.id.txt_empty_list);
        reservationListRV = (RecyclerView) view.findViewById(R.id.reservation_list);
        // Declares that item changes never resize the RecyclerView itself, so it can skip a full
        // relayout.
        reservationListRV.setHasFixedSize(true);
        rvLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        reservationListRV.setLayoutManager(rvLayoutManager);
        // Without a connection no request is made and neither the list nor the empty message is
        // changed.
        if (Utils.isConnected(getActivity())) {
            new HistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // getActivity() is null once the fragment is detached; the casts below assume the host is
        // MainActivity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setTitle(getString(R.string.title_history));
            ((MainActivity) getActivity()).showLeftIcon(R.drawable.retour);
            ((MainActivity) getActivity()).showRightIcon(0);
        }
    }

    @Override
    public void onClick(View v) {

    }

    private class HistoryTask extends AsyncTask<Void, Void, List<ReservationTraveler>> {

        @Override
        protected void onPreExecute() {
            progress = Utils.getLoader(getActivity(), getString(R.string.frag_fav_msg_loading));
        }

        @Override
        protected List<ReservationTraveler> doInBackground(Void... params) {
            // Runs on a worker thread and reads the user captured in onCreateView.
            return Services.getListHistory(getActivity(), user);
        }

        @Override
        protected void onPostExecute(List<ReservationTraveler> result) {
            // Dismissed before the result is checked, so the loader also closes when the request
            // returns null.
            progress.dismiss();
            if (result != null) {
                if (result.size() > 0) {
                    reservationListRV.setVisibility(View.VISIBLE);
                    txtEmptylist.setVisibility(View.GONE);
                    rvAdapter = new HistoryListAdapter(result, getActivity());
                    reservationListRV.setAdapter(rvAdapter);
                } else {
                    reservationListRV.setVisibility(View.GONE);
                    txtEmptylist.setVisibility(View.VISIBLE);
                }
            }
        }

    }

}
